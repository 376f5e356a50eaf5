package cydania.g360.gui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;

/**
 * Abstract class for all {@link DialogFragment}s used throughout moment. It
 * registers the appearance of {@link DialogFragment}s in the application-wide
 * state by using the {@link MomentApp} instance as {@link Context}. Must be
 * used in order to make sure the {@link DialogFragment} is properly handled by
 * the moment lifecycle system.
 *
 */
public abstract class MomentDialogFragment extends DialogFragment {

	/**
	 * setStyle takes effect only if it is called before the dialog is created, so it stays in
	 * onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// all dialogs in moment use theme inheriting from dialog
		setStyle(STYLE_NO_TITLE, R.style.MomentDialogTheme);

		// The hosting activity's application must be a MomentApp, or this cast throws.
		if (addToDialogCache()) {
			Log.i("DIALOG", "DIALOG ADDED AS CURRENT DIALOG IN APP CONTEXT!");
			((MomentApp) getActivity().getApplication())
					.addCurrentDialog(MomentDialogFragment.this);
		}
	}

	/**
	 * Removal also runs from onDestroyView, so it can happen twice for one dialog. The activity
	 * may already be detached here, and exceptions are only printed so teardown still completes.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		try {
			if (addToDialogCache()
					&& getActivity() != null) {
				((MomentApp) getActivity().getApplication())
						.removeDialog(MomentDialogFragment.this);
				Log.i("DIALOG",
						"DIALOG DISMISSED AND REMOVED FROM APP CONTEXT!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same removal as onDismiss, for fragments whose view goes away without a dismiss call.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (addToDialogCache()
					&& getActivity() != null) {
				((MomentApp) getActivity().getApplication())
						.removeDialog(MomentDialogFragment.this);
				Log.i("DIALOG",
						"DIALOG DISMISSED AND REMOVED FROM APP CONTEXT!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * This falls back to a plain resource string when the host is not an ActMoment. It needs an
     * attached activity.
     */
    public String getCustomString(int string_ID){
        if(getActivity() instanceof ActMoment){
            return ((ActMoment)getActivity()).getCustomString(string_ID);
        } else {
            return getActivity().getString(string_ID);
        }
    }

	/**
	 * Used to determine if the {@link DialogFragment} should be added to the
	 * application cache of currently existing {@link DialogFragment}s. Default
	 * behavior is that the {@link DialogFragment} will be added. Just override
	 * this method for fine-grained control of the {@link DialogFragment}
	 * caching behavior.
	 *
	 * @return true if the dialog should be added to the dialog cache
	 */
	protected boolean addToDialogCache() {
		// Subclasses return false to stay out of the application's dialog registry.
		return true;
	}

}
