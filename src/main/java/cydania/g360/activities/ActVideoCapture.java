/*
 * Hosts a VideoCaptureFragment and, on back, gives the caller the saved video's file path in the
 * VALUE extra with RESULT_OK. If the fragment reports an error, RESULT_CANCELED is given instead.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.gui.fragments.VideoCaptureFragment;

public class ActVideoCapture extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);
        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // added on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, VideoCaptureFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        VideoCaptureFragment frag =(VideoCaptureFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // With no fragment no result is set, and the caller gets the platform default.
        if (frag != null){
            if (frag.hasError()) {
                setResult(RESULT_CANCELED);
            }
            else{
                Intent i = new Intent();
                i.putExtra("VALUE", frag.getSavedVideoFilePath());
                setResult(RESULT_OK, i);
            }
        }
        // Runs after setResult, because super.onBackPressed finishes the activity.
        super.onBackPressed();
    }
}
