/*
 * Declares actions on forms: request a report for a moment UUID, handle a report delivered as a
 * Bundle with the clicked View, toggle the overview, show values by key, and open the forms menu
 * at an anchor view.
 */
package cydania.g360.interfaces;

import android.os.Bundle;
import android.view.View;

import java.util.UUID;

public interface IFormsActionListener {

    public void requestFormReport(UUID calledFromMoment);

    public void handleFormReport(Bundle reportValue, View clickedView);

    public void showOverview(boolean showIt);

    public void showFormValues(String vdKey);

    public void showFormsMenu(View anchorView);

}
