/*
 * Checked exception whose message is always the fixed password-expired text; it carries no cause
 * or other data.
 */
package dravaria.android.aMobis.dualClient;

public class PasswordExpiredException extends Exception
{
	private static final long serialVersionUID = -3181804975100399470L;

	public PasswordExpiredException()
	{
		super("Password has been expired. Set new Password.");
	}
}
