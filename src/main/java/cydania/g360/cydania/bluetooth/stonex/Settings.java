package cydania.g360.cydania.bluetooth.stonex;

/**
 * Credentials shared by the Stonex profiles (APN and RTK caster); the subclasses set the fields
 * directly or through Gson.
 */
public abstract class Settings {
    protected String username;
    protected String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
