/*
 * Checked exception with an optional detail message passed straight to Exception.
 */
package dravaria.android.aMobis.applicationUpdate;

public class ExternalStorageException extends Exception {

	private static final long serialVersionUID = -3308381613846271483L;
	
	public ExternalStorageException()
	{				
	}

	public ExternalStorageException(String detailMessage)
	{
		super(detailMessage);
	}
}
