/*
 * Holds one parsed receiver reply: the command, what was queried, the trigger, the returned value
 * and whether the reply was ok. Setters fill it field by field, success stays false until
 * setSuccessful runs, and toString joins all five into one STONEX line.
 */
package cydania.g360.cydania.bluetooth.stonex;

public class GNSSData {
    private String cmd;
    private String trigger;
    private String value;
    private String what;
    private boolean successful;

    public String getWhat() {
        return what;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
    
    public boolean wasSuccessful() {
        return successful;
    }

    /**
     * Compares the reply text with ok ignoring case, so OK gives true and ERROR_CMD_ERROR gives
     * false; a null argument throws NullPointerException.
     */
    public void setSuccessful(String ok) {
        this.successful = ok.equalsIgnoreCase("ok");
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return String.format("STONEX"
                + " [CMD: %s]"
                + " [WHAT: %s]"
                + " [SUCCESS: %s]"
                + " [TRIGGER: %s]"
                + " [VALUE: %s]", getCmd(), getWhat(), wasSuccessful(), getTrigger(), getValue());
    }

}
