/*
 * Shows a dialog where the user types a URL to download, and on devices at Android R or later also
 * offers a second button to import a local file. Each button reports to the listener given to
 * newInstance and then closes the dialog. The listener lives only in a plain field, so a dialog
 * the system rebuilds through the default constructor has none, and its buttons then just dismiss.
 */
package cydania.g360.gui.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;

public class MbtileFileDialog extends MomentDialogFragment {
    // the callback notified when the user downloads or imports a file
    private DownloadFile listener;

    /**
     * Passing null is allowed; both click handlers check the listener before calling back and
     * dismiss either way.
     */
    public static MbtileFileDialog newInstance(DownloadFile listener) {
        MbtileFileDialog f = new MbtileFileDialog();
        // assign listener
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), "Download file", R.drawable.ic_download_white_48dp);
        final View content = inflater.inflate(R.layout.dialog_download_file, container, false);
        final EditText etDownloadFileUrl = (EditText) content.findViewById(R.id.etDownloadFileUrl);

        LinearLayout buttonsCombo;
        // Below R the right-hand button is built with no label and -1 in place of an icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            buttonsCombo = ViewHelpers.createDialogButtons(getActivity(),
                    "Download",
                    R.drawable.ic_check_circle_blue_48dp,
                    "Import local",
                    R.drawable.ic_download_blue_48dp);
        } else {
            buttonsCombo = ViewHelpers.createDialogButtons(getActivity(),
                    "Download",
                    R.drawable.ic_check_circle_blue_48dp,
                    null,
                    -1);
        }


        View downloadButton = buttonsCombo.findViewById(R.id.LLDBLeft);
        View importLocalButton = buttonsCombo.findViewById(R.id.LLDBRight);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty field keeps the dialog open and sends nothing; only a length of zero is
                // checked, so a URL made of spaces is passed on as typed.
                if (etDownloadFileUrl.getText().length() == 0) {
                    return;
                }

                if (listener != null) {
                    listener.onFileDownload(etDownloadFileUrl.getText().toString());
                }
                dismiss();
            }
        });

        importLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onFileImport();
                }
                dismiss();
            }
        });


        // The last flag is true when the fragment is embedded instead of shown as a dialog.
        return ViewHelpers.generateDialogLayout(getActivity(), header, buttonsCombo, content, !getShowsDialog());
    }

    public interface DownloadFile {
        void onFileDownload(String url);
        void onFileImport();
    }
}
