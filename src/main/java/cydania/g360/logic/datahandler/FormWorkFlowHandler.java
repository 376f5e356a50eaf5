/*
 * Runs a step-by-step recording workflow over a form. Each step asks the form for the next
 * mandatory value description and skips any that already have values. For the first one still
 * needing input, it asks the listener to show a dialog. Callers start with startWorkFlow and call
 * doNextWorkFlowStep after each dialog. Struct descriptions run a nested flow through
 * startStructWorkFlow and doNextStructStep, which shares currentVD and valuesForVD with the main
 * flow. When no description remains, the listener is told to finish, with two exceptions given by
 * the finish check.
 */
package cydania.g360.logic.datahandler;

import android.util.Log;

import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.interfaces.IFormWorkFlowListener;
import cydania.g360.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormWorkFlowHandler {

	private static final String TAG = "FormAutoRecording";

	private FormInfo actForm;

	private UUID currentStructId;

	private ValueDescription currentVD;

	private ValueDescription currentStructVD;

	private List<Value> valuesForVD;

	private List<ValueDescription> mandatoryStructVDs;

	private IFormWorkFlowListener listener;

	private int inputMode;

	private int countValuesExist;

	private int countStructValuesExist;

	private boolean allFields;

	private boolean workflowRunning = false;

	private boolean structWorkflowRunning = false;

	private boolean mandatoryOnly = false;

	private boolean structMandatoryOnly = false;

	public void startWorkFlow(FormInfo form, IFormWorkFlowListener formWorkFlowListener) {
		this.actForm = form;
		this.listener = formWorkFlowListener;
		countValuesExist = 0;
		workflowRunning = true;

		// mandatoryOnly becomes true when the form has as many value descriptions as mandatory
		// ones, e.g. 5 and 5; the flag is later passed to finishFormRecording.
		if (actForm.getFormDescription().getValueDescriptions().size() == actForm.getFormDescription().getMandatoryDescriptions().size()) {
			mandatoryOnly = true;
		}
		doNextWorkFlowStep();
	}

	public void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}

	public void startStructWorkFlow(ValueDescription vd, UUID structId) {
		// A call while a struct workflow is running is ignored, so the struct description and id
		// are not replaced mid-run.
		if (!structWorkflowRunning) {
			structWorkflowRunning = true;
			currentStructId = structId;

			// type 13: struct value description
			if (currentVD != null && currentVD.getType() != 13) {
				if (actForm.getValuesForDescription(currentVD.getId()).isEmpty()) {
					stopWorkFlow();
				}
			}

			currentVD = vd;
			countStructValuesExist = 0;

			mandatoryStructVDs = new ArrayList<>();

			for (ValueDescription vdLoop : currentVD.getStructVDs()) {
				if (vdLoop.isMandatory()) {
					mandatoryStructVDs.add(vdLoop);
				}
			}

			// True when every struct sub-description is mandatory, e.g. 3 of 3; passed to
			// finishFormRecording when the struct ends.
			structMandatoryOnly = mandatoryStructVDs.size() == currentVD.getStructVDs().size();

			Logger.info("MANDATORY STRUCT VDs: " + mandatoryStructVDs.size());

			doNextStructStep();
		}

	}

	public boolean isAllFields() {
		return allFields;
	}

	public void setAllFields(boolean allFields) {
		this.allFields = allFields;
	}

	public void doNextWorkFlowStep(ValueDescription vd) {
		currentVD = vd;
		doNextWorkFlowStep();
	}

	public void doNextWorkFlowStep() {
		// Before advancing, the step just shown is checked. A mandatory description left without a
		// value, or a met stop criterion for its value group, stops the workflow, so the rest of
		// the method does nothing.
		if (currentVD != null) {
			if (actForm.getValuesForDescription(currentVD.getId()).isEmpty() && currentVD.isMandatory()
					|| FormDataHandler.getInstance().getCurrentFormInfo().checkStopCriteriaForValueGroup(currentVD)) {
				stopWorkFlow();
			}
		}
		if (workflowRunning) {

			if (currentVD != null) {
				ValueDescription nextVD = actForm.getNextMandatoryDescription(currentVD, allFields, inputMode);
				// A null next description ends the workflow through the finish check below.
				if (nextVD != null && nextVD.getId().equals(currentVD.getId())) {
					Log.w(TAG, "Worfklow cancelled due to multiple calls to same value description");
					return;
				}
				currentVD = nextVD;
			} else {
				// value description is null for first run: initialize form recording
				currentVD = actForm.getNextMandatoryDescription(currentVD, allFields, inputMode);
			}

			// check if there are existing values
			if (currentVD != null) {
				valuesForVD = actForm.getValuesForDescription(currentVD.getId());
				// type 31: address value description
				if (!valuesForVD.isEmpty() && (currentVD.getType() != 31 || !valuesForVD.get(0).needMandatoryFieldInAddress(currentVD))) {
					// current VD already has a value: skip it
					countValuesExist++;
					// Recursion moves on to the next description; each skipped one adds to
					// countValuesExist, which the finish check compares against the mandatory
					// count.
					doNextWorkFlowStep();
				} else if (currentVD.getType() == 31 && !valuesForVD.isEmpty() && valuesForVD.get(0).needMandatoryFieldInAddress(currentVD)) {
					// value already exists but address has some required fields which should be filled
					listener.showNextFormDialog(currentVD, valuesForVD.get(0));
				} else {
					// no value exists yet: start recording for this value
					listener.showNextFormDialog(currentVD, null);
				}

			} else if (inputMode == 8 || countValuesExist != actForm.getFormDescription().getMandatoryDescriptions().size()) {
				// currentVD is null: workflow ended
				listener.finishFormRecording(mandatoryOnly, FormDialogHandler.FormWorkFlowFinishedDialog.FORM_FINISHED);
			}
		}
	}

	public void doNextStructStep() {
		// Same check as the main flow: an empty mandatory struct entry ends the struct workflow.
		if (currentStructVD != null) {
			if (actForm.getValuesForDescription(currentStructVD.getId()).isEmpty() && currentStructVD.isMandatory()) {
				stopStructWorkFlow();
			}
		}

		if (structWorkflowRunning && actForm != null) {
			Log.d(TAG, "ENTERING STRUCT!");
			currentStructVD = actForm.getNextMandatoryDescription(currentStructVD, currentVD, allFields, inputMode);
			if (currentStructVD != null) {
				// Values are looked up only within the struct identified by currentStructId, so
				// filled entries of other struct instances are not counted.
				valuesForVD = actForm.getValuesForDescriptionInCurrentStruct(currentStructVD.getId(), currentStructId);
				if (valuesForVD.isEmpty()) {
					listener.showNextFormDialog(currentStructVD, null);
				} else {
					countStructValuesExist++;
					doNextStructStep();
				}
			} else {
				// Finish is reported unless the number of entries found filled equals the number
				// of mandatory struct descriptions, e.g. 2 filled of 2 mandatory ends without a
				// call.
				if (countStructValuesExist != mandatoryStructVDs.size()) {
					listener.finishFormRecording(structMandatoryOnly, FormDialogHandler.FormWorkFlowFinishedDialog.STRUCT_FINISHED);
				}
			}
		}
	}

	/**
	 * Shows the dialog for currentVD again, prefilled with the first value from the last lookup;
	 * valuesForVD must already have been set by an earlier step.
	 */
	public void repeatCurrentStep() {
		if (!valuesForVD.isEmpty()) {
			listener.showNextFormDialog(currentVD, valuesForVD.get(0));
		} else {
			listener.showNextFormDialog(currentVD, null);
		}

	}

	private void stopWorkFlow() {
		Logger.info("STOPPING GENERAL WORKFLOW!");
		workflowRunning = false;
		currentVD = null;
	}

	public void stopStructWorkFlow() {
		Logger.info("STOPPING STRUCT WORKFLOW!");
		structWorkflowRunning = false;
		// Clearing currentVD means a following doNextWorkFlowStep without argument starts again
		// from the form's first description.
		currentStructVD = null;
		currentVD = null;
	}

	/**
	 * Only resets state; the caller must then call doNextWorkFlowStep to advance from vd.
	 */
	public void restartWorkFlow(ValueDescription vd) {
		Logger.info("RESTART WORKFLOW!");
		currentVD = vd;
		workflowRunning = true;
	}

	public ValueDescription getCurrentVD() {
		return currentVD;
	}

	public boolean isWorkflowRunning() {
		return workflowRunning;
	}

	public boolean isStructWorkflowRunning() {
		return structWorkflowRunning;
	}
}
