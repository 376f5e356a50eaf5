/*
 * On its first start, reads the "webstarturl" meta-data entry from the app's manifest, shows it as
 * a clickable link and opens it with an ACTION_VIEW intent. Any exception along the way is caught,
 * and its text is shown in the info label instead. The Close menu item finishes the activity.
 */
package dravaria.android.aMobis.applicationUpdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import dravaria.android.R;

public class WebStartActivity extends Activity {


	private TextView _labelUrl;
	private TextView _labelInfo;

	/**
	 * Keeps the browser from opening again each time the activity becomes visible, for example on
	 * returning from the browser.
	 */
	private boolean _firstStartUp = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobis_webstart);
		
		_labelUrl = (TextView)findViewById(R.id.mobis_webstartUrl);
		_labelInfo = (TextView)findViewById(R.id.mobis_webstartInfo);
		
		_labelInfo.setText("");
		_labelUrl.setText("");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		try {

			if (_firstStartUp) {
				// Cleared before the work, so a failed attempt is not retried on a later onStart.
				_firstStartUp = false;
				
				_labelInfo.setText("");

				PackageManager pm = this.getPackageManager();

				ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				String key = "webstarturl";

				// metaData is null when the manifest declares no meta-data, and the resulting
				// exception is shown by the catch below.
				String value = appInfo.metaData.getString(key);
				_labelUrl.setText(value);

				// The movement method makes the anchor built below respond to taps; the value
				// serves as both the link target and its text.
				_labelUrl.setMovementMethod(LinkMovementMethod.getInstance());

				String url = "<a href=\"" + value + "\">" + value + "</a>";
				_labelUrl.setText(Html.fromHtml(url));

				Uri uriUrl = Uri.parse(value);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				// If no app can handle the URI, startActivity throws, and the error text appears
				// in the info label.
				this.startActivity(launchBrowser);
			}
		}
		catch(Exception ex ){
			_labelInfo.setText(ex.toString());
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mobis_webstartmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == R.id.mobis_webstartmenuItemClose ){
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
