/*
 * Holds a table name set at construction, downloads the content of a URL into the public Downloads
 * folder, and formats byte counts for display. The download and the size formatter work
 * independently of the table name.
 */
package cydania.g360.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadHelper {
	private String tablname;

	public DownloadHelper(String TableName) {
		tablname = TableName;
	}


	public String getTableName() {

		return tablname;
	}



	/**
	 * Streams the first URL's content in 1 KB chunks to Downloads under the URL's last path
	 * segment. The streams are closed in nested finally blocks; any failure is logged and caught,
	 * and null is returned in every case.
	 */
	protected String doInBackground(String... f_url) {
		try {
			Environment.getExternalStorageDirectory().toString();
			System.out.println("Downloading");
			URL url = new URL(f_url[0]);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			conexion.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
			try {
				// The file is saved to the public Downloads folder under the URL's last path segment.
				OutputStream output = new FileOutputStream ( new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).toString ()) + "/" + (f_url[0].substring(f_url[0].lastIndexOf('/')+1,f_url[0].length())));

				try {
					byte data[] = new byte[1024];

					int count;

					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		} catch (Exception e) {
			Log.e("Error: ", String.valueOf(e.getMessage()), e);
		}

		return null;

	}
	protected String getStringByteSize (int size) {

		// Thresholds are strict, so exactly 1,048,576 gives "1024.0 KB" and 2,048 gives "2.0 KB".
		// The decimal separator follows the default locale.
		if (size > 1048576)
			return String.format("%.1f MB", ((float) size / 1048576));

		if (size > 1024)
			return String.format("%.1f KB", ((float) size / 1024));

		return String.format("%d B", size);

	}
}
