package cydania.g360.cydania.bluetooth.stonex;

import com.google.gson.Gson;

/**
 * NTRIP caster profile of a Stonex receiver. The json keys are the field names (address, port,
 * mountpoint, username, password), as NTRIPConfigDialog writes them.
 */
public class RTKSettings extends Settings {
    private String address;
    private String port;
    private String mountpoint;

    public static RTKSettings fromJsonString(final String json) {
        final Gson gson = new Gson();
        return gson.fromJson(json, RTKSettings.class);
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getMountpoint() {
        return mountpoint;
    }
}
