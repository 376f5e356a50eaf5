/*
 * Builds and shows a rounded help and feedback dialog for an ActMoment screen. The dialog has two
 * panels: a button panel and a report panel. The report button and the close icon swap which panel
 * is visible. The FAQ and suggestion buttons open web pages whose addresses are read from
 * preferences.
 */
package cydania.g360.cydania.dialogs

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import cydania.g360.R
import cydania.g360.activities.ActMoment
import cydania.g360.util.PreferenceHelper

object HelpFeedbackAlertDialog {

    /**
     * A new dialog and view are inflated on every call, so panel visibility always starts from the
     * layout's defaults.
     */
    fun showDialog(activity: ActMoment) {
        val builder = AlertDialog.Builder(activity, R.style.RoundAlertDialog)

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_help_feedback, null, false)

        val reportContainer = dialogView.findViewById<ConstraintLayout>(R.id.reportContainer)
        val buttonsContainer = dialogView.findViewById<ConstraintLayout>(R.id.buttonsContainer)
        val btnFAQ = dialogView.findViewById<Button>(R.id.btnFAQ)
        val btnSuggest = dialogView.findViewById<Button>(R.id.btnSuggest)
        val btnReport = dialogView.findViewById<Button>(R.id.btnReport)

        val ivClose = dialogView.findViewById<ImageView>(R.id.ivClose)
        val btnReportSend = dialogView.findViewById<Button>(R.id.btnReportSend)
        builder.setView(dialogView)
        builder.setCancelable(true)

        val dialog = builder.create()

        // The dialog stays open after a page opens. The URL comes from preferences under a fixed
        // key.
        btnFAQ.setOnClickListener {
            activity.openWebPage(PreferenceHelper.getString(activity, "GENERAL_HELP_FAQ_URL"))
        }

        btnSuggest.setOnClickListener {
            activity.openWebPage(PreferenceHelper.getString(activity, "GENERAL_HELP_SUGGEST_URL"))
        }

        // Hides the buttons and shows the report panel inside the same dialog, rather than opening
        // a new one.
        btnReport.setOnClickListener {
            buttonsContainer.visibility = View.GONE
            reportContainer.visibility = View.VISIBLE
        }

        // Reverses the report toggle and returns to the button panel.
        ivClose.setOnClickListener {
            buttonsContainer.visibility = View.VISIBLE
            reportContainer.visibility = View.GONE
        }

        btnReportSend.setOnClickListener {
            Toast.makeText(activity, "In development", Toast.LENGTH_SHORT).show()

            dialog.dismiss()
        }

        dialog.show()
    }
}
