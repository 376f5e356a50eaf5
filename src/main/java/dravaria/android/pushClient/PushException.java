/*
 * Checked exception that carries only a message string.
 */
package dravaria.android.pushClient;

public class PushException extends Exception {

	private static final long serialVersionUID = 8736395088664902703L;
	public PushException(String string) {
		super(string);
	}

}
