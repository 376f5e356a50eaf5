/*
 * Holds cellular APN credentials, with username and password inherited from Settings, and converts
 * them to and from JSON with Gson. Gson skips transient fields, so profile is never written to
 * JSON and is null on objects built by fromJsonString.
 */
package cydania.g360.cydania.bluetooth.stonex;

import com.google.gson.Gson;

public class APNSettings extends Settings {
    private final transient String profile;
    private String apn;
    
    public APNSettings(String profile, String apn, String user, String password) {
        this.profile = profile;
        this.apn = apn;
        this.username = user;
        this.password = password;
    }
    
    public static APNSettings fromJsonString(final String json) {
        // Replaces every occurrence of address with apn, values included, so JSON that names the
        // field address still fills apn.
        String toParse = json.contains("address") ? json.replace("address", "apn") : json;
        final Gson gson = new Gson();
        return gson.fromJson(toParse, APNSettings.class);
    }

    public String getProfile() {
        return profile;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }
    
    public String toJsonString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
