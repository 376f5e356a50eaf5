/*
 * Asks the user for a domain, turns it into a config URL (a test URL when the checkbox is ticked)
 * and downloads it with ConfigDownloader, which reports back through configDownloaded or
 * configDownloadingError. A progress overlay is shown when the download starts and hidden by
 * either callback. On success the activity returns RESULT_OK and finishes. Back is refused until a
 * config file exists, and the walkthrough guide is started once, on the first creation.
 */
package cydania.g360.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cydania.g360.R;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.util.ConfigDownloader;
import cydania.g360.util.ConfigHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.PreferenceHelper;

public class ActConfigPicker extends AppCompatActivity implements ConfigDownloader.ConfigDownloaderListener {
    EditText etConfig;
    Button btnConfirm;
    FrameLayout containerProgressBar;
    CheckBox cbTestConfig;

    /**
     * Request code callers can use when they start this activity for a result.
     */
    public static final int RC_CONFIG_PICKER = 2592;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_config_picker);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        etConfig = (EditText) findViewById(R.id.etConfigDomain);
        containerProgressBar = (FrameLayout) findViewById(R.id.containerProgressBar);
        cbTestConfig = (CheckBox) findViewById(R.id.cbTestConfig);

        // Pre-filled with the default domain, so confirming without editing downloads the default
        // config.
        etConfig.setText(ConfigHelper.DEFAULT_DOMAIN);

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field starts no download and shows no progress.
                if (etConfig.getText().length() == 0) {
                    return;
                }

                containerProgressBar.setVisibility(View.VISIBLE);

                loadPage(ConfigHelper.getConfigUrlFromDomain(etConfig.getText().toString(), cbTestConfig.isChecked()));

            }
        });

        if (!PreferenceHelper.getBoolean(this, "GUIDE_SHOWED", false)) {
            // The flag is saved before the guide starts, so the guide shows only once even if it
            // is left early.
            PreferenceHelper.saveBoolean(this, "GUIDE_SHOWED", true);
            startActivity(ActWalkthrough.createGuidelineIntent(this, WalkthroughCategory.Guideline));
        }

    }

    @Override
    public void onBackPressed() {
        // Until a config file exists the screen cannot be left with Back, and a toast asks the
        // user to finish setup.
        if (FileHelper.isConfigExist(this)) {
            super.onBackPressed();
        }
        else {
            Toast.makeText(this, R.string.config_setup, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void configDownloaded() {
        Toast.makeText(this, "Downloaded", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);

        containerProgressBar.setVisibility(View.GONE);
        finish();
    }

    @Override
    public void configDownloadingError(String message) {
        // The toast names the domain the user typed. Hiding the overlay lets the user edit it and
        // try again.
        String msg = getString(R.string.config_download_error, etConfig.getText());
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        containerProgressBar.setVisibility(View.GONE);

    }

    private void loadPage(String url) {
        // A new downloader is made for each attempt, and it reports back to this activity.
        ConfigDownloader downloader = new ConfigDownloader(this);
        downloader.setListener(this);
        downloader.execute(url);
    }
}
