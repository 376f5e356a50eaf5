/*
 * Checked exception that AppReceiver throws for a missing state and that IntentAction methods may
 * throw.
 */
package dravaria.android.aMobis.broadcast;

public class BroadcastException extends Exception
{
    private static final long serialVersionUID = 5598454622214274459L;

    public BroadcastException()
    {
        super();
    }

    public BroadcastException(String message)
    {
        super(message);
    }
}
