/*
 * Downloads the config text from a URL on a background thread, writes it to a private config file,
 * and reports the outcome to a listener on the UI thread. doInBackground returns true only when
 * both reading and writing succeed. On failure it records an error message, which onPostExecute
 * then hands to the listener.
 */
package cydania.g360.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * setListener must be called before execute, because onPostExecute calls the listener without a
 * null check.
 */
public class ConfigDownloader extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private String errorMessage = "";
	private ConfigDownloaderListener listener;
	
	public void setListener(ConfigDownloaderListener listener) {
		this.listener = listener;
	}
	
	public interface ConfigDownloaderListener {
		public void configDownloaded();
		public void configDownloadingError(String message);
	}
	
	
	public ConfigDownloader(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		try {
			// params[0] must be the full config URL, as built by
			// ConfigHelper.getConfigUrlFromDomain.
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			InputStream stream = conn.getInputStream();
			String configString = convertStreamToString(stream);
			// Null means reading stopped partway through, so a partial config is never written.
			if (configString == null) {
				throw new IOException("Config download incomplete");
			}
			return writeToFile(configString, context);
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage = "Can`t get config from " + params[0].substring(0, params[0].indexOf("/config"));
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground; the Boolean is unboxed here.
		if (result) {
			listener.configDownloaded();
		} else {
			listener.configDownloadingError(errorMessage);
		}
	}
	
	/**
	 * Lines are joined again with '\n', so CRLF endings become LF and non-empty text always ends
	 * with a newline. A read error returns null.
	 */
	private String convertStreamToString(InputStream is) {

	    // Decodes the stream with the platform default charset.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append('\n');
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        try {
	            // The stream is closed whether reading succeeds or fails.
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	    return sb.toString();
	}
	
	private Boolean writeToFile(String data, Context context) {
		try {
			// getDir creates the app-private "config" directory if needed. FileWriter opens the
			// file without append mode, so each download replaces the whole file.
			File file = new File(context.getDir("config", Context.MODE_PRIVATE).getPath() + "/MobisConfig.xml");
			if (!file.exists()) {
				File folder = new File(context.getFilesDir().getPath());
				if (!folder.exists()) {
					folder.mkdirs();
				}
				file.createNewFile();
			}

			FileWriter writer = new FileWriter(file);

			try {
				writer.append(data);
				writer.flush();
			} finally {
				writer.close();
			}
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			// Replaces the error message so the listener receives the write error, not a download
			// error.
			errorMessage = e.getMessage();
			return false;
		}

	}
		
		
}
