/*
 * Shows a web page inside the app's shared container layout, with a header label and start address
 * taken from the launching Intent. initGui moves the web layout into the container, initMenu sets
 * up the header bar, and initActivityData loads the start page and wires a button that loads an
 * address typed by the user. loadURL configures the WebView on first use and shows a wait dialog
 * that WebViewHandler hides when a page finishes loading. Back first steps through the page
 * history before leaving.
 */
package cydania.g360.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;

public class ActWebView extends ActMoment {

	private String headerLabel;
	private String url;
	private WebView webView;

	@Override
	protected String getActivityName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// if params given, then prepare header and url
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			headerLabel = extras.getString("VALUE");
			url = extras.getString("ADDRESS");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void back2Home() {
		// Calls the parent's back handling directly, so the home icon leaves the screen even when
		// the page history could still go back.
		super.onBackPressed();
	}

	@Override
	protected void initMenu() {

		((ImageView) findViewById(R.id.ABImageHome)).setImageResource(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		((TextView) findViewById(R.id.ABInfoText)).setText(headerLabel);
		(findViewById(R.id.ABInfoSubText)).setVisibility(View.GONE);

		(findViewById(R.id.LLABHome)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back2Home();
			}
		});

		(findViewById(R.id.LLABOptions)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// or if switched off but in options menu ->> password
				if (!PreferenceManager.getDefaultSharedPreferences(ActWebView.this).getBoolean("GENERAL_SHOW_MENU",
						true)) {
					showAdminPWView(2);
					return;
				}

				showMenu(v);
			};
		});

	}

	@Override
	protected void initGui(int request) {
		// The web layout is inflated first only to get LLwebview; the container layout then
		// replaces it and the web view is added into LLMainBody.
		this.setContentView(R.layout.web);
		LinearLayout LLwebView = ((LinearLayout) findViewById(R.id.LLwebview));

		// init the container view and add the content to it
		setContentView(R.layout.layoutcontainer);
		((LinearLayout) findViewById(R.id.LLMainBody)).addView(LLwebView);
	}

	class WebViewHandler extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("WEBVIEW", "ping1!!!!!" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("WEBVIEW", "ping2!!!!!" + url);
			// Closes the wait dialog that loadURL opens before each load.
			hideWaitDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("WEBVIEW", "Triggered url: !!!!!" + url);
			// Returning false lets the WebView load every link itself rather than handing it to
			// another app.
			return false;
		}
	}

	@Override
	protected void initActivityData() {
		// Falls back to a fixed default address when no ADDRESS extra was given.
		loadURL(url != null ? url : "http://fiber.portal.example");

		findViewById(R.id.LLWebViewSearch).setVisibility(View.GONE);

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sURL = ((EditText) findViewById(R.id.editTextSearch)).getText().toString();

				if (!TextUtils.isEmpty(sURL)) {
					sURL = sURL.startsWith("http://") || sURL.startsWith("https://") ? sURL : "http://" + sURL;
					loadURL(sURL);
				} else {
					Toast.makeText(ActWebView.this, "NO VALID WEB URL ENTERED!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void loadURL(String url) {
		// The WebView is found and configured only on the first call; later calls reuse it and
		// reload before loading the new address.
		if (webView == null) {
			webView = (WebView) findViewById(R.id.webView);
			webView.setWebViewClient(new WebViewHandler());
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.requestFocus();
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(true);
			webView.loadUrl(url);
		} else {
			webView.reload();
			webView.loadUrl(url);
		}
		showWaitDialog(null, true);
	}

	@Override
	public void onBackPressed() {
		// A back press navigates back in the page history while there is one, and only then leaves
		// the screen.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
  public Handler getHandler() {
    return null;
  }

}
