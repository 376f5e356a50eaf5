/*
 * Declares the callback fired when the location status bar is clicked, with the recording state.
 */
package cydania.g360.cydania.view;

public interface LocationStatusBarClickListener {

    void onLocationStatusBarClicked(boolean isRecording);

}
