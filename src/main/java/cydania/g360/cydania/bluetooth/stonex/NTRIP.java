/*
 * Keeps the APN and RTK profiles parsed from JSON and turns them into lists of text commands for
 * the receiver: one list starts periodic output messages, one configures the network link and
 * NTRIP caster, and one stops the outputs. Each list is built on first request and cached, and the
 * same list object is returned on later calls. Profiles must be loaded through
 * buildDefaultSettings or the update methods before buildRTKCmds, which otherwise returns null.
 */
package cydania.g360.cydania.bluetooth.stonex;

import java.util.ArrayList;
import java.util.List;

public class NTRIP {
    private RTKSettings rtkSettings;
    private APNSettings apnSettings;
    
    private List<String> logCmds;
    private List<String> rtkCmds;
    private List<String> unlogCmds;
    
    public enum FIX_QUALITY {
        INVALID, GPS, DGPS, PPS, RTK, FLOAT_RTK, ESTIMATED, MANUAL, SIMULATION
    }
    
    /**
     * Parses the RTK and APN profiles used to build the NTRIP caster commands.
     * 
     * @param mRPProfile json string with  rtk profile
     * @param mAPProfile json string with apn profile
     */
    public void buildDefaultSettings(String mRPProfile, String mAPProfile) {
        // APN is parsed before RTK, so if parsing the RTK JSON throws, the APN settings have
        // already been replaced.
        updateAPNSettings(mAPProfile);
        updateRTKSettings(mRPProfile);
    }
    
    public RTKSettings getRtkSettings() {
        return rtkSettings;
    }

    public APNSettings getApnSettings() {
        return apnSettings;
    }

    /**
     * Built once and cached; each entry asks for one message type ONTIME at 1HZ, and
     * buildUnlogCmds stops the same eight types in the same order.
     */
    public List<String> buildLogCmds() {
        if (logCmds == null) {
            logCmds = new ArrayList<String>();
            logCmds.add("LOG,GGA,ONTIME,1HZ");
            logCmds.add("LOG,GST,ONTIME,1HZ");
            logCmds.add("LOG,GSV,ONTIME,1HZ");
            logCmds.add("LOG,GSA,ONTIME,1HZ");
            logCmds.add("LOG,RMC,ONTIME,1HZ");
            logCmds.add("LOG,VTG,ONTIME,1HZ");
            logCmds.add("LOG,GEPOSE,ONTIME,1HZ");
            logCmds.add("LOG,GEINS,ONTIME,1HZ");
        }
        return logCmds;
    }
    
    /**
     * Replaces the profile but not rtkCmds; buildRTKCmds must be called with force true to rebuild
     * commands from the new profile.
     */
    public void updateRTKSettings(final String json) {
        rtkSettings = RTKSettings.fromJsonString(json);
    }
    
    public void updateAPNSettings(final String json) {
        apnSettings = APNSettings.fromJsonString(json);
    }
    
    public List<String> buildRTKCmds(boolean force) {
        return buildRTKCmds(rtkSettings, force);
    }
    
    public List<String> buildRTKCmds(RTKSettings profile, boolean force) {  
        // Both APN settings and a profile are needed, so before buildDefaultSettings has run this
        // returns null.
        if (apnSettings == null || profile == null) {
            return null;
        }
        
        // Without force the cached list comes back even when a different profile is passed.
        // Rebuilding clears and refills the same ArrayList, so a caller still holding it sees the
        // new commands.
        if (rtkCmds == null || force) {
            
            if (rtkCmds == null) {
                rtkCmds = new ArrayList<String>();
            }    
            
            rtkCmds.clear();

            rtkCmds.add("SET,NETWORK.MODE,NTRIP");
            // Values are joined by string concatenation, so a null field is sent as the text null.
            rtkCmds.add("SET,NETWORK.APN," + apnSettings.getApn());
            rtkCmds.add("SET,NETWORK.APNUSER," + apnSettings.getUsername());
            rtkCmds.add("SET,NETWORK.APNPASS," + apnSettings.getPassword());
            rtkCmds.add("SET,DEVICE.CUR_DATALINK,NETWORK");
            rtkCmds.add("SET,NETWORK.ADDR," + profile.getAddress());
            rtkCmds.add("SET,NETWORK.PORT," + profile.getPort());
            rtkCmds.add("SET,NETWORK.MOUNTPOINT," + profile.getMountpoint());
            // Mountpoint user and password share one command joined by |: user u and password p
            // give SET,NETWORK.MOUNTPOINTUSERPASS,u|p.
            rtkCmds.add("SET,NETWORK.MOUNTPOINTUSERPASS," + profile.getUsername() + "|" + profile.getPassword());
            rtkCmds.add("SET,NETWORK.UPLOADGGA,1");
        }
        
        return rtkCmds;
    }
    
    public List<String> buildUnlogCmds() {
        if (unlogCmds == null) {
            unlogCmds = new ArrayList<String>();
            unlogCmds.add("UNLOG,GGA");
            unlogCmds.add("UNLOG,GST");
            unlogCmds.add("UNLOG,GSV");
            unlogCmds.add("UNLOG,GSA");
            unlogCmds.add("UNLOG,RMC");
            unlogCmds.add("UNLOG,VTG");
            unlogCmds.add("UNLOG,GEPOSE");
            unlogCmds.add("UNLOG,GEINS");
        }
        
        return unlogCmds;
    }
}
