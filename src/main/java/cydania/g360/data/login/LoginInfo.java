/*
 * Holds one login session for a user: its reference UUID, start time, device id, flags, and
 * version and address strings. New sessions come from the public constructor, which draws a random
 * id. Stored sessions come from fromCursor, which fills only the columns it reads and leaves the
 * rest at their defaults.
 */
package cydania.g360.data.login;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

/**
 * Entity to save login information from an user.
 */
public class LoginInfo extends AbstractMomentEntity<UUID> {

    private UUID r_oid;
    private long session_start;
    private long mobis_device_id;
    private String moment_version;
    private String desktop_version;
    private boolean is_dravaria;
    private int launcher_state;
    private boolean isClient;
    private String ipAddress;

    /**
     * Default constructor
     *
     * @param uid
     */
    public LoginInfo(UUID uid) {
        super(UUID.class);
        // A random id marks this as a fresh record rather than one loaded from the database.
        setId(UUID.randomUUID());
        this.r_oid = uid;
    }

    /**
     * Leaves the id unset; only fromCursor uses this constructor, and it sets the id from the row
     * straight after.
     */
    private LoginInfo() {
        super(UUID.class);
    }

    public void setIs_dravaria(boolean isDravaria) {
        this.is_dravaria = isDravaria;
    }

    /**
     * Returns user Id of this {@link LoginInfo}
     *
     * @return {@link UUID} of user
     */
    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public long getSession_start() {
        return session_start;
    }

    public void setSession_start(long session_start) {
        this.session_start = session_start;
    }

    public long getMobis_device_id() {
        return mobis_device_id;
    }

    public void setMobis_device_id(long mobis_device_id) {
        this.mobis_device_id = mobis_device_id;
    }

    public String getMoment_version() {
        return moment_version;
    }

    public void setMoment_version(String moment_version) {
        this.moment_version = moment_version;
    }

    public String getDesktop_version() {
        return desktop_version;
    }

    public void setDesktop_version(String desktop_version) {
        this.desktop_version = desktop_version;
    }

    public int getLauncher_state() {
        return launcher_state;
    }

    public void setLauncher_state(int launcher_state) {
        this.launcher_state = launcher_state;
    }

    /**
     * Returns information about the MOMENT Launcher.
     *
     * @return {@link Boolean}
     */
    public boolean isClient() {
        return isClient;
    }

    /**
     * Defines if this {@link LoginInfo} is from an mobile client or from MOMENT launcher.
     *
     * @param isClient <code>true</code> if mobile client otherwise <code>false</code>
     */
    public void setClient(boolean isClient) {
        this.isClient = isClient;
    }

    /**
     * Returns the IP Address of the login user.
     *
     * @return {@link String}
     */
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public static LoginInfo fromCursor(Cursor mCursor) {
        // Ids are stored as blobs and turned back into UUIDs by UUIDHelper.
        UUID oid = UUIDHelper.ByteArrayToUUID(mCursor.getBlob(mCursor.getColumnIndex("oid")));

        LoginInfo li = new LoginInfo();
        li.setId(oid);
        li.setR_oid(UUIDHelper.ByteArrayToUUID(mCursor
                .getBlob(mCursor.getColumnIndex("r_oid"))));
        // The column value is multiplied by 1000 before it is stored, so a stored 1500 gives a
        // getSession_start of 1500000.
        li.setSession_start(mCursor.getLong(mCursor
                .getColumnIndex("session_start"))*1000);
        li.setMobis_device_id(mCursor.getLong(mCursor
                .getColumnIndex("mobis_device_id")));
        // Both flags are stored as ints and mapped to booleans by ParserHelper.parseBoolean.
        li.setIs_dravaria(ParserHelper.parseBoolean(mCursor.getInt(mCursor
                .getColumnIndex("is_dravaria"))));
        li.setClient(ParserHelper.parseBoolean(mCursor.getInt(mCursor
                .getColumnIndex("isClient"))));
        // moment_version, desktop_version, launcher_state and ipAddress are not read here, so they
        // stay null or 0 until their setters are called.
        return li;

    }

}
