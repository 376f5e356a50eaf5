/*
 * Declares form workflow callbacks: open a dialog for the next form's ValueDescription given the
 * current Value, or finish recording, optionally showing the report menu at a list position.
 */
package cydania.g360.interfaces;

import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;

public interface IFormWorkFlowListener {

    public void showNextFormDialog(ValueDescription nextFormDescription, Value currentValue);

    public void finishFormRecording(boolean showReportMenu, int currentListPosition);

}
