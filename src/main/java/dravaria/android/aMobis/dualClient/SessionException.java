/*
 * Checked exception carrying only the message passed to its constructor.
 */
package dravaria.android.aMobis.dualClient;

public class SessionException extends Exception
{
	private static final long serialVersionUID = 4684511060295135700L;
  
	public SessionException(String message)
	{
		super(message);
	}
}
