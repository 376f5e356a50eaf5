package cydania.g360.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Click listener that hides the soft keyboard from whichever view of the given Activity has focus.
 * It looks up the InputMethodManager once, when it is built.
 */
public class HideKeyboardListener implements View.OnClickListener {

    private Activity activity;

    private InputMethodManager inputManager;

    public HideKeyboardListener(Activity activity) {
        this.activity = activity;
        this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public void onClick(View v) {
        // With no focused view, a null token is passed. HIDE_NOT_ALWAYS leaves a keyboard that was
        // shown with SHOW_FORCED on screen.
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus() != null ? activity.getCurrentFocus().getWindowToken() : null,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
