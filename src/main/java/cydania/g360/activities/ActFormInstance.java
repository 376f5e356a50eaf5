/*
 * Lets the user record the values of one form instance. onCreate takes the FormInfo held by the
 * FormDataHandler singleton, or loads it by the id in NEXTSTATE; initGui and initActivityData then
 * build an expandable list whose row clicks, inline edits and workflow steps all lead to
 * handleValueInput or saveValue. Values are written through FormDataHandler, and outside
 * simulation mode the form instance is also saved with status edit. A struct being edited is
 * FormDataHandler's current struct, which switches the list, key lookup and back handling to it
 * until leaveStruct clears it. closeForm, deleteForm and onFormFinish end in returnResult, which
 * reports the outcome to the caller.
 */
package cydania.g360.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;

import cydania.g360.R;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueStruct;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.ValueDialogHandler;
import cydania.g360.interfaces.IFormWorkFlowListener;
import cydania.g360.interfaces.IOnFormEditChangeListener;
import cydania.g360.listAdapters.CheckListAdapter;
import cydania.g360.listAdapters.ValueDescExpandableListAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.FormWorkFlowHandler;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.nfc.TextRecord;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The form filling screen: it shows the value descriptions of one form instance, records values
 * through ValueDialogHandler and saves, finishes or deletes the form. Extras: NEXTSTATE (form
 * instance id, UUID or String), TASKID (task slot), FORMS, RESID, MAPMODE (geo object form held in
 * FormDataHandler) and BUNDLE_PROJECT_FORM (project attribute form held in FormDataHandler).
 */
public class ActFormInstance extends ActMoment implements IOnFormEditChangeListener, IFormWorkFlowListener,
		FormDialogHandler.OnFormFinishListener, CheckListAdapter.OnCheckListAllChecked
{
	/**
	 * The form being recorded; it stays null when onCreate found none, the activity then finishes,
	 * and initActivityData and initMenu return early.
	 */
	private FormInfo formInfo;
	/**
	 * Task slot id from TASKID; when set, initActivityData loads actSlot for it, and it decides
	 * setTaskForm of the mandatory input warning.
	 */
	private UUID taskId;
	private TaskSlot actSlot;
	/**
	 * Taken from RESID and only handed back unchanged in the result intent.
	 */
	private UUID resId;
	/** geo object and project forms live only in memory until the caller takes them */
	private boolean simulationMode;

	private ExpandableListView valueList;
	private ValueDescExpandableListAdapter adapter;
	/**
	 * Hidden until initCheckListHeader finds a current checklist with items.
	 */
	private TextView checkListHeader;
	/**
	 * The list last returned by getCheckListForDescription; the header counts its checked items.
	 */
	private CheckList currentCheckList;

	/**
	 * Set only on the dialog path of handleValueInput, and never cleared; barcode, NFC, photo
	 * menu, text callbacks and onCreateDialog read it, so it can still point at an earlier dialog.
	 */
	private ValueDialogHandler currentValueDialog;
	/**
	 * Gets this activity as its listener in onCreate; saveValue moves it on through
	 * checkNextWorkflowStepAfterValueEdit.
	 */
	private final FormWorkFlowHandler workFlowHandler = new FormWorkFlowHandler();

	/**
	 * Description that an input finishing later (picture, measurement, barcode, NFC) is recorded
	 * into when its result arrives; cleared once the value is saved.
	 */
	private ValueDescription pendingInputVD;
	/**
	 * Non-null only while waiting for a tag: onNewIntent passes intents to it only then, and
	 * handleNFCData drops it after one read.
	 */
	private NFCHandler formNfcHandler;

	/**
	 * Hands every message unchanged to the inherited messageHandler.
	 */
	private final Handler formHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			messageHandler.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		simulationMode = extras.getBoolean("MAPMODE") || extras.getBoolean("BUNDLE_PROJECT_FORM");
		taskId = (UUID) extras.getSerializable("TASKID");
		resId = (UUID) extras.getSerializable("RESID");
		// NEXTSTATE may come as a UUID or as its string form; anything else leaves formId null
		// and, outside simulation mode, formInfo null, which ends the activity.
		Object nextState = extras.getSerializable("NEXTSTATE");
		UUID formId = nextState instanceof UUID ? (UUID) nextState
				: nextState instanceof String ? UUIDHelper.StringToUUID((String) nextState) : null;

		FormInfo current = FormDataHandler.getInstance().getCurrentFormInfo();
		// Simulation mode always uses the form FormDataHandler holds; otherwise the held form is
		// reused only when its instance id equals formId, and a different id is loaded through
		// initNewForm.
		if(simulationMode || (current != null && current.getFormInstance() != null && formId != null
				&& formId.equals(current.getFormInstance().getId())))
		{
			formInfo = current;
		}
		else if(formId != null && FormDataHandler.getInstance().initNewForm(this, formId, null))
		{
			formInfo = FormDataHandler.getInstance().getCurrentFormInfo();
		}
		super.onCreate(savedInstanceState);

		// Ends with RESULT_CANCELED and a toast when no form or no form description could be
		// found.
		if(formInfo == null || formInfo.getFormDescription() == null)
		{
			Toast.makeText(this, getCustomString(R.string.OVFORMS_NOFORMS), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// a new form starts the recording workflow when the settings ask for it
		if(savedInstanceState == null && MomentApp.getBooleanSetting(MomentConfig.KEY_FORM_AUTORECORDING, this)
				&& formInfo.getValues().isEmpty())
		{
			// Only on a fresh start of a form with no values, so a recreated activity or a
			// reopened form that already has values does not restart the workflow.
			workFlowHandler.startWorkFlow(formInfo, this);
		}
	}

	@Override
	protected void initGui(int orientation)
	{
		setContentView(R.layout.layoutcontainer);
		LinearLayout mainBody = (LinearLayout) findViewById(R.id.LLMainBody);
		checkListHeader = new TextView(this);
		checkListHeader.setVisibility(View.GONE);
		mainBody.addView(checkListHeader);
		// Groups are expanded by refreshView after every rebuild, so no indicator is needed.
		valueList = new ExpandableListView(this);
		valueList.setGroupIndicator(null);
		// Height 0 with weight 1 lets the list fill whatever height the checklist header leaves.
		mainBody.addView(valueList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		valueList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// A child row opens the first recorded value of its description for rework, or a
				// new value when none exists; all recorded values go along as rework values.
				ValueDescription vd = adapter.getChild(groupPosition, childPosition);
				List<Value> values = formInfo.getValuesForDescription(vd.getId());
				handleValueInput(vd, values.isEmpty() ? null : values.get(0), values, !values.isEmpty());
				return true;
			}
		});
		// without value groups (and in a struct) each description stands as a group row of its own
		valueList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				ValueDescription vd = adapter.getGroup(groupPosition).getValueDescription();
				// Rows without a description return false, so the list handles the click itself.
				if(vd == null)
					return false;
				List<Value> values = formInfo.getValuesForDescription(vd.getId());
				handleValueInput(vd, values.isEmpty() ? null : values.get(0), values, !values.isEmpty());
				return true;
			}
		});
	}

	@Override
	protected void initActivityData()
	{
		if(formInfo == null)
			return;
		if(taskId != null)
			actSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(taskId, this);
		refreshView(true);
	}

	@Override
	protected void initMenu()
	{
		if(formInfo == null)
			return;
		((TextView) findViewById(R.id.ABInfoText)).setText(formInfo.getName());
		// The home image runs the same struct and close logic as the back key.
		findViewById(R.id.ABImageHome).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	protected String getActivityName()
	{
		return getCustomString(R.string.OVFORMS);
	}

	@Override
	public Handler getHandler()
	{
		return formHandler;
	}

	/************ MEMBERS OF THE FORM DIALOGS AND ADAPTERS ************/

	public TaskSlot getActSlot()
	{
		return actSlot;
	}

	/**
	 * The task slot the form belongs to, or null.
	 */
	public UUID getId()
	{
		return taskId;
	}

	public boolean isSimulationMode()
	{
		return simulationMode;
	}

	public TimesGuiHandler getGuiHandler()
	{
		return timeGuiHandler;
	}

	public ValueDescription getValueDescriptionByKey(String key)
	{
		// Keys of the current struct win; a key not found there falls back to the descriptions of
		// the whole form.
		ValueStruct struct = FormDataHandler.getInstance().getCurrentStruct();
		if(struct != null && struct.getValueDescriptionByKey(key) != null)
			return struct.getValueDescriptionByKey(key);
		return formInfo.getFormDescription().getValueDescriptionByKey(key);
	}

	/**
	 * Shows the form's value descriptions again; full rebuilds the list adapter.
	 */
	public void refreshView(boolean full)
	{
		// Visibility rules run before either the rebuilt adapter or notifyDataSetChanged reads the
		// descriptions.
		formInfo.checkVisiblityRuleForValueDescriptions();
		ValueStruct struct = FormDataHandler.getInstance().getCurrentStruct();
		if(full || adapter == null)
		{
			// While a struct is current only its visible struct descriptions are listed; otherwise
			// the whole form.
			adapter = struct != null
					? new ValueDescExpandableListAdapter(this, struct.getVisibleStructVDs(), formInfo, this)
					: new ValueDescExpandableListAdapter(this, formInfo, this);
			valueList.setAdapter(adapter);
			// Every group is expanded after a rebuild, because a new adapter starts with its
			// groups collapsed.
			for(int i = 0; i < adapter.getGroupCount(); i++)
				valueList.expandGroup(i);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}

	public void saveValue(Value value, ValueDescription vd)
	{
		// Moves the workflow on and keeps the replace rule of the description.
		saveValue(value, vd, true, false);
	}

	/**
	 * Stores a recorded value. Without multiple (of the call or the description) it replaces the
	 * earlier values of its description. doWorkflow moves the recording workflow on.
	 */
	public void saveValue(Value value, ValueDescription vd, boolean doWorkflow, boolean multiple)
	{
		// Older values of the same description and the same struct oid are deleted, except the
		// value itself by id; e.g. with A in struct s1 and B in s2, saving C in s1 deletes A and
		// keeps B. The list is copied before deleting from it.
		if(!multiple && !vd.isMultiple())
		{
			for(Value old : new ArrayList<Value>(formInfo.getValuesForDescription(vd.getId())))
			{
				if(!old.getId().equals(value.getId()) && Objects.equals(old.getStruct_oid(), value.getStruct_oid()))
					deleteValue(old);
			}
		}
		// Simulation mode only updates the in-memory values; otherwise the struct is checked, the
		// value saved, and the instance marked STATUS_EDIT and saved.
		if(simulationMode)
		{
			FormDataHandler.getInstance().updateValues(value);
		}
		else
		{
			FormDataHandler.getInstance().checkStruct(value);
			FormDataHandler.getInstance().saveValue(value);
			formInfo.getFormInstance().setStatus(FormInstance.STATUS_EDIT);
			DaoFactory.getInstance().createFormInstanceDao().save(formInfo.getFormInstance());
		}
		if(doWorkflow)
			checkNextWorkflowStepAfterValueEdit(vd);
	}

	public void deleteValue(Value value)
	{
		FormDataHandler.getInstance().deleteValue(value, simulationMode);
	}

	/**
	 * After a value was recorded, the running workflow asks for the next description.
	 */
	public void checkNextWorkflowStepAfterValueEdit(ValueDescription vd)
	{
		// A running struct workflow takes precedence; only without one does the form workflow get
		// vd.
		if(workFlowHandler.isStructWorkflowRunning())
			workFlowHandler.doNextStructStep();
		else if(workFlowHandler.isWorkflowRunning())
			workFlowHandler.doNextWorkFlowStep(vd);
	}

	/**
	 * Minutes until the form may be finished.
	 */
	public void setFinishTimer(int minutes)
	{
		// Computed in long milliseconds: 5 minutes at a clock of 1,000,000 gives 1,000,000 +
		// 300,000 = 1,300,000.
		formInfo.setAllowFinishTimer(Controller.get().clock_getCurrentTimeMillis() + minutes * 60000L);
	}

	/**
	 * Opens the input of a value description: structs as their list, photos with the camera or
	 * viewer, gas measurements in the measurement screen, checklists as their list, everything else
	 * in its value dialog.
	 */
	public void handleValueInput(ValueDescription vd, Value value, List<Value> reworkValues, boolean rework)
	{
		if(vd.getType() == ValueDescription.STRUCT)
		{
			// A given value means an existing struct is edited; showStructList starts the struct
			// workflow only for a new one.
			initStruct(vd, value != null, value);
			showStructList(value != null);
			return;
		}
		// A photo without a value goes straight to takePicture; a recorded photo falls through to
		// showPHOTO of its value dialog.
		if(vd.getType() == ValueDescription.PHOTO && value == null)
		{
			pendingInputVD = vd;
			takePicture();
			return;
		}
		if(vd.getType() == ValueDescription.GASMEASUREMENT)
		{
			pendingInputVD = vd;
			Intent measure = new Intent(this, ActMeasurement.class);
			// The description id and the recorded value id, or null, go along; the answer comes
			// back in onActivityResult under request code 28.
			measure.putExtra("vdoid", vd.getId());
			measure.putExtra("void", value != null ? value.getId() : null);
			startActivityForResult(measure, 28);
			return;
		}
		if(vd.getType() == ValueDescription.CHECKLIST)
		{
			// A new value is made when none is recorded, so its checklist id comes from
			// initNewValue; with no checklist found nothing opens.
			Value checkValue = value != null ? value : FormDataHandler.getInstance().initNewValue(vd);
			CheckList checkList = getCheckListForDescription(vd, checkValue);
			if(checkList != null)
			{
				FormDialogHandler.FormRecordedCheckListDialog dialog = FormDialogHandler.FormRecordedCheckListDialog.newInstance();
				dialog.setData(vd, checkList);
				showDialogFragment(dialog, "fragment_checklist");
			}
			return;
		}
		// Every other type opens a ValueDialogHandler on the recorded value or a new one, which
		// becomes currentValueDialog.
		ValueDialogHandler handler = new ValueDialogHandler(this, vd,
				value != null ? value : FormDataHandler.getInstance().initNewValue(vd), true, rework);
		handler.setReworkValues(reworkValues);
		currentValueDialog = handler;
		if(vd.getType() == ValueDescription.PHOTO)
			handler.showPHOTO();
		else
			handler.showDialogForType(vd.getType());
	}

	/**
	 * Makes the struct current; a recorded struct value is edited, otherwise a new one starts.
	 */
	public void initStruct(ValueDescription vd, boolean edit, Value value)
	{
		// The current struct must be set here before showStructList, which reads it without a null
		// check.
		Value structValue = value != null ? value : FormDataHandler.getInstance().initNewValue(vd);
		FormDataHandler.getInstance().setCurrentStruct(new ValueStruct(vd, edit, structValue));
	}

	/**
	 * Shows the descriptions of the current struct in the list; a new struct starts its workflow.
	 */
	public void showStructList(boolean edit)
	{
		ValueStruct struct = FormDataHandler.getInstance().getCurrentStruct();
		((TextView) findViewById(R.id.ABInfoText)).setText(struct.getStructName(this));
		refreshView(true);
		if(!edit && MomentApp.getBooleanSetting(MomentConfig.KEY_FORM_AUTORECORDING, this))
			workFlowHandler.startStructWorkFlow(struct.getStructVD(), struct.getStructValue().getId());
	}

	/**
	 * Leaves the struct; a struct that was new loses what was recorded for it.
	 */
	public void resetStruct()
	{
		ValueStruct struct = FormDataHandler.getInstance().getCurrentStruct();
		// Deletes only a struct that isSaved and whose value is among the recorded values of the
		// struct description; any other struct is just left.
		if(struct != null && struct.isSaved() && formInfo.getValuesForDescription(struct.getStructVD().getId()).contains(struct.getStructValue()))
			FormDataHandler.getInstance().deleteStruct(simulationMode);
		leaveStruct();
	}

	private void leaveStruct()
	{
		// The workflow stops and the struct is cleared before refreshView, so the rebuilt list
		// shows the whole form again.
		workFlowHandler.stopStructWorkFlow();
		FormDataHandler.getInstance().setCurrentStruct(null);
		((TextView) findViewById(R.id.ABInfoText)).setText(formInfo.getName());
		refreshView(true);
	}

	public CheckList getCheckListForDescription(ValueDescription vd, Value value)
	{
		// Null when there is no value or the value names no checklist.
		if(value == null || value.getCl_oid() == null)
			return null;
		if(formInfo.getCheckLists() == null)
			formInfo.setCheckLists(new ArrayList<CheckList>());
		for(CheckList checkList : formInfo.getCheckLists())
		{
			// a loaded list is reused only for the value its check items were loaded for
			if(checkList.getId().equals(value.getCl_oid()) && checkList.hasValueItemsLoaded() && (checkList.getItems().isEmpty()
					|| value.getId().equals(checkList.getItems().get(0).getValueCheckItem().getV_oid())))
			{
				currentCheckList = checkList;
				return checkList;
			}
		}
		CheckList checkList = DaoFactory.getInstance().createCheckListDao().getById(value.getCl_oid());
		if(checkList == null)
			return null;
		// Items are loaded by the checklist id with the condition active = 1 and priority as
		// further arguments.
		checkList.setItems(DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid",
				EntityHelper.entityToList(checkList.getId()), "active = 1", "priority"));
		List<ValueCheckItem> checkItems = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid",
				EntityHelper.entityToList(value.getId()));
		// Each item gets the first check item of this value with its item id; items without one
		// keep none.
		for(CheckListItem item : checkList.getItems())
		{
			for(ValueCheckItem checkItem : checkItems)
			{
				if(item.getId().equals(checkItem.getCli_oid()))
				{
					item.setValueCheckItem(checkItem);
					break;
				}
			}
		}
		// The description's checklist XML, when present, is set as the list's external config.
		if(vd.getCheckListXML() != null)
			checkList.setExternalConfig(vd.getCheckListXML());
		// Marked loaded and cached, so the next call for this value is served by the loop above.
		checkList.setValueItemsLoaded(true);
		formInfo.getCheckLists().add(checkList);
		currentCheckList = checkList;
		return checkList;
	}

	/**
	 * Shows how many points of the current checklist are checked.
	 */
	public void initCheckListHeader()
	{
		if(currentCheckList == null || currentCheckList.getItems() == null)
		{
			checkListHeader.setVisibility(View.GONE);
			return;
		}
		checkListHeader.setVisibility(View.VISIBLE);
		// e.g. a list named Safety with 3 of its 5 items checked shows "Safety: 3/5".
		checkListHeader.setText(currentCheckList.getName() + ": " + currentCheckList.countChecked() + "/" + currentCheckList.getItems().size());
	}

	@Override
	public void onCheckListAllChecked(boolean checked)
	{
		// The checked flag is not read; header and list are refreshed either way.
		initCheckListHeader();
		refreshView(false);
	}

	/**
	 * Scans a barcode into the description.
	 */
	public void showBarCodeScanner(ValueDescription vd, View sourceView)
	{
		pendingInputVD = vd;
		// The scanned code comes back through onBarcodeReceived, which records it into
		// pendingInputVD.
		doBarcodeRecording(4, null, sourceView);
	}

	@Override
	public void onBarcodeReceived(String barcodeData)
	{
		// the scanner of a TC55 is started by the value dialog itself
		ValueDescription vd = pendingInputVD != null ? pendingInputVD
				: currentValueDialog != null ? currentValueDialog.getActValueDesc() : null;
		if(vd == null)
			return;
		// A new value is always made for the scan and stored by the handler's saveValue.
		ValueDialogHandler handler = new ValueDialogHandler(this, vd, FormDataHandler.getInstance().initNewValue(vd), true, false);
		handler.setRecordedValue(handler.handleBarcodeString(barcodeData));
		pendingInputVD = null;
		handler.saveValue();
	}

	/**
	 * Reads the next NFC tag into the description of the current value dialog.
	 */
	public void showNFCReader()
	{
		// Nothing happens without NFC support; when NFC is off a dialog is shown and no listening
		// starts.
		if(!NFCHandler.checkNFCSupport(this))
			return;
		if(currentValueDialog != null)
			pendingInputVD = currentValueDialog.getActValueDesc();
		formNfcHandler = new NFCHandler(this, this);
		if(!formNfcHandler.isNFCActive())
		{
			showDialogFragment(cydania.g360.gui.dialog.GeneralDialogs.DialogNFC.newInstance(), "dialog_nfc");
			return;
		}
		formNfcHandler.startListening();
		Toast.makeText(this, getCustomString(R.string.NFC_DORECORD), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNewIntent(Intent newIntent)
	{
		// Intents with an action go to the NFC handler only while it listens; all others reach the
		// base class.
		if(formNfcHandler != null && newIntent.getAction() != null)
			formNfcHandler.handleNFCIntent(newIntent);
		else
			super.onNewIntent(newIntent);
	}

	@Override
	public void handleNFCData(String tag, TextRecord record)
	{
		// Listening stops on every tag, read or failed, so another read needs showNFCReader again.
		formNfcHandler.stopListening();
		formNfcHandler = null;
		// Without a target description or a tag an error is shown and nothing is recorded.
		if(pendingInputVD == null || tag == null)
		{
			Toast.makeText(this, getCustomString(R.string.NFC_READERROR), Toast.LENGTH_SHORT).show();
			return;
		}
		ValueDialogHandler handler = new ValueDialogHandler(this, pendingInputVD, FormDataHandler.getInstance().initNewValue(pendingInputVD), true, false);
		handler.setRecordedValue(tag);
		pendingInputVD = null;
		handler.saveValue();
		Toast.makeText(this, getCustomString(R.string.NFC_RECORDED), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Edit or replace a recorded photo.
	 */
	public void showPhotoMenu(View anchor, final byte[] photo)
	{
		// The target description is taken from the open dialog so a new picture lands in it.
		if(currentValueDialog != null)
			pendingInputVD = currentValueDialog.getActValueDesc();
		QuickActionBar bar = new QuickActionBar(this);
		bar.addQuickAction(new QuickAction(this, "id:edit", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.Menu_Edit)));
		bar.addQuickAction(new QuickAction(this, "id:new", R.drawable.ic_camera_blue_48dp, getCustomString(R.string.Menu_Change)));
		bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
		{
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position)
			{
				// Edit passes the bytes to showPhotoEditView; the other action takes a new picture
				// into pendingInputVD.
				if(widget.getQuickAction(position).getId().equals("id:edit"))
					showPhotoEditView(photo);
				else
					takePicture();
			}
		});
		bar.show(anchor);
		((MomentApp) getApplication()).setCurrentQuickAction(bar);
	}

	/**
	 * Draws on the photo of a recorded value; ActPhotoEdit saves it into that value.
	 */
	public void showPhotoEditView(UUID valueId, boolean fromDefault)
	{
		// The result comes back under request code 23; fromDefault travels as EDITMODE.
		Intent edit = new Intent(this, ActPhotoEdit.class);
		edit.putExtra("NEXTSTATE", formInfo.getFormInstance().getId());
		edit.putExtra("VALUE", valueId);
		edit.putExtra("EDITMODE", fromDefault);
		startActivityForResult(edit, 23);
	}

	/**
	 * Only an on-entry description of a form with no values deletes the whole form, which then
	 * returns result 2.
	 */
	public void onTextDismissed()
	{
		// a dismissed entry field of a new form leaves nothing to keep
		if(currentValueDialog != null && currentValueDialog.getActValueDesc() != null
				&& currentValueDialog.getActValueDesc().isOnEntry() && formInfo.getValues().isEmpty())
			deleteForm();
	}

	public void afterTextChanged(String text)
	{
		// Text typed is handed to the current value dialog as its recorded value.
		if(currentValueDialog != null)
			currentValueDialog.setRecordedValue(text);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// The deprecated showDialog path builds the dialog of the current value handler; without
		// one the base class decides.
		return currentValueDialog != null ? currentValueDialog.createDialog() : super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Anything but RESULT_OK is ignored, including the final refresh.
		if(resultCode != RESULT_OK)
			return;
		// photo taken or imported, or a drawn photo without a value
		if((requestCode == 5 || requestCode == 44 || (requestCode == 23 && intent != null
				&& intent.getByteArrayExtra("PHOTOBYTES") != null)) && pendingInputVD != null)
		{
			byte[] data;
			if(requestCode == 23)
			{
				data = intent.getByteArrayExtra("PHOTOBYTES");
			}
			else
			{
				// The second argument is true only for request code 5; a null bitmap ends without
				// saving or refreshing.
				Bitmap bitmap = getPictureResult(intent != null ? intent.getData() : null, requestCode == 5);
				if(bitmap == null)
					return;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The picture is stored as JPEG at quality 90, Base64-encoded as the value text.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				data = out.toByteArray();
			}
			// A new value each time; saveValue then deletes older values of a description that is
			// not multiple.
			Value value = FormDataHandler.getInstance().initNewValue(pendingInputVD);
			value.setValue(new String(Base64Coder.encode(data)));
			value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
			saveValue(value, pendingInputVD);
			pendingInputVD = null;
		}
		else if(requestCode == 28 && intent != null && intent.getStringExtra("results") != null && pendingInputVD != null)
		{
			// the measurements by type, those recorded before included
			List<Value> recorded = formInfo.getValuesForDescription(pendingInputVD.getId());
			// The first recorded value is reused when there is one, so a new measurement
			// overwrites it.
			Value value = recorded.isEmpty() ? FormDataHandler.getInstance().initNewValue(pendingInputVD) : recorded.get(0);
			value.setValue(intent.getStringExtra("results"));
			value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
			saveValue(value, pendingInputVD);
			pendingInputVD = null;
		}
		else if(requestCode == 23)
		{
			// ActPhotoEdit stored the drawing in the value
			formInfo.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(formInfo.getFormInstance().getId()));
		}
		// Every handled OK result ends with a list refresh.
		refreshView(false);
	}

	/************ CLOSING ************/

	/**
	 * Back leaves a struct, or closes the form: an empty form asks to be removed, a complete one
	 * to be finished, and one with missing mandatory values warns first.
	 */
	@Override
	public void onBackPressed()
	{
		if(FormDataHandler.getInstance().getCurrentStruct() != null)
		{
			ValueStruct struct = FormDataHandler.getInstance().getCurrentStruct();
			boolean missing = false;
			for(ValueDescription vd : struct.getStructVDs())
			{
				// Mandatory values are looked up only under the current struct's value id.
				if(vd.isMandatory() && formInfo.getValuesForDescriptionInCurrentStruct(vd.getId(), struct.getStructValue().getId()).isEmpty())
					missing = true;
			}
			// Only a saved struct with a missing mandatory value asks first; otherwise the struct
			// is left and nothing is deleted.
			if(missing && struct.isSaved())
				showDialogFragment(FormDialogHandler.FormStructCancelDialog.newInstance(), "fragment_structcancel");
			else
				leaveStruct();
			return;
		}
		DialogFragment dialog;
		// Simulation mode never offers dismissal, closes a finishable form without a dialog, and
		// still shows the mandatory warning.
		if(formInfo.getValues().isEmpty() && !simulationMode)
		{
			dialog = FormDialogHandler.FormDismissOnCloseDialog.newInstance();
		}
		else if(formInfo.allowFormFinish())
		{
			dialog = simulationMode ? null : FormDialogHandler.FormFinishDialog.newInstance(this);
		}
		else
		{
			FormDialogHandler.FormMandatoryInputWarningDialog warning = FormDialogHandler.FormMandatoryInputWarningDialog.newInstance();
			// The warning is told whether the form belongs to a task.
			warning.setTaskForm(taskId != null);
			dialog = warning;
		}
		if(dialog == null)
			closeForm();
		else
			showDialogFragment(dialog, "fragment_formclose");
	}

	/**
	 * The caller finishes the form (FORMS 3).
	 */
	@Override
	public void onFormFinish()
	{
		// The instance is saved, but unlike closeForm no sync is started.
		if(!simulationMode)
			DaoFactory.getInstance().createFormInstanceDao().save(formInfo.getFormInstance());
		returnResult(3);
	}

	@Override
	public void onFormFinishLater()
	{
		// Finishing later keeps the form open-ended, as closeForm does.
		closeForm();
	}

	/**
	 * Keeps the form as recorded and returns to the caller.
	 */
	public void closeForm()
	{
		if(!simulationMode)
		{
			// Outside simulation mode the instance is saved and a sync started before returning.
			DaoFactory.getInstance().createFormInstanceDao().save(formInfo.getFormInstance());
			((MomentApp) getApplication()).doSync();
		}
		returnResult(1);
	}

	/**
	 * Removes the form with its values and returns to the caller.
	 */
	public void deleteForm()
	{
		// Outside simulation mode the deletion is followed by a sync; the result has NEWDATA
		// false.
		FormDataHandler.getInstance().deleteFormInfo(formInfo, simulationMode, true);
		if(!simulationMode)
			((MomentApp) getApplication()).doSync();
		returnResult(2);
	}

	/**
	 * Removes the recorded values; the form stays open.
	 */
	public void deleteFormValues()
	{
		// Only the values go; the form instance and the screen stay.
		FormDataHandler.getInstance().deleteRecordedValues(formInfo, simulationMode);
		refreshView(true);
	}

	/**
	 * FORMS tells the caller what became of the form NEXTSTATE: 1 kept, 2 removed, 3 to be finished.
	 */
	private void returnResult(int forms)
	{
		// The current struct is cleared so a struct still open here is not carried into the next
		// screen.
		FormDataHandler.getInstance().setCurrentStruct(null);
		Intent result = new Intent();
		result.putExtra("FORMS", forms);
		result.putExtra("NEXTSTATE", formInfo.getFormInstance().getId());
		// NEWDATA is false only for a removed form.
		result.putExtra("NEWDATA", forms != 2);
		result.putExtra("TASKID", taskId);
		result.putExtra("RESID", resId);
		setResult(RESULT_OK, result);
		finish();
	}

	/************ WORKFLOW ************/

	@Override
	public void showNextFormDialog(ValueDescription nextFormDescription, Value currentValue)
	{
		// No rework values are passed; rework is true whenever the workflow hands over a recorded
		// value.
		handleValueInput(nextFormDescription, currentValue, null, currentValue != null);
	}

	@Override
	public void finishFormRecording(boolean showReportMenu, int currentListPosition)
	{
		// showReportMenu is not read; only the list position reaches the dialog.
		showDialogFragment(FormDialogHandler.FormWorkFlowFinishedDialog.newInstance(currentListPosition), "fragment_workflowfinished");
	}

	/************ INLINE EDITING OF THE LIST ************/

	@Override
	public Value onFormEditTextChanged(ValueDescription vd, String currentInput)
	{
		// Each change overwrites the first recorded value without moving the workflow on, so
		// typing does not jump to the next description.
		List<Value> values = formInfo.getValuesForDescription(vd.getId());
		Value value = values.isEmpty() ? FormDataHandler.getInstance().initNewValue(vd) : values.get(0);
		value.setValue(currentInput);
		value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
		saveValue(value, vd, false, false);
		return value;
	}

	@Override
	public Value onFormSliderChanged(ValueDescription vd, Value currentValue, Item newItem)
	{
		Value value = currentValue != null ? currentValue : FormDataHandler.getInstance().initNewValue(vd);
		// The value holds the item's iValue and the key holds the item id as text.
		value.setValue(newItem.getiValue());
		value.setKey(newItem.getId().toString());
		value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
		saveValue(value, vd);
		refreshView(false);
		return value;
	}

	@Override
	public void onFormPlusMinusChanged(ValueDescription vd, Value currentValue, int step)
	{
		Value value = currentValue != null ? currentValue : FormDataHandler.getInstance().initNewValue(vd);
		// The step is stored as the whole value, e.g. 3 becomes "3".
		value.setValue(String.valueOf(step));
		value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
		saveValue(value, vd);
		refreshView(false);
	}

	@Override
	public void onFormValueDelete(ValueDescription vd, Value currentValue)
	{
		// A null value only refreshes the list.
		if(currentValue != null)
			deleteValue(currentValue);
		refreshView(false);
	}

	@Override
	public void focusChanged()
	{
		// A focus change counts as user interaction for the base class.
		onUserInteraction();
	}

	@Override
	public Value onFormSwitchChanged(ValueDescription vd, boolean on)
	{
		List<Value> values = formInfo.getValuesForDescription(vd.getId());
		Value value = values.isEmpty() ? FormDataHandler.getInstance().initNewValue(vd) : values.get(0);
		// The switch is stored as the text "True" or "False" in the first recorded value or a new
		// one.
		value.setValue(on ? "True" : "False");
		value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
		saveValue(value, vd);
		refreshView(false);
		return value;
	}

	@Override
	public void onFormCommentButtonClicked(ValueDescription vd, View v)
	{
		List<Value> values = formInfo.getValuesForDescription(vd.getId());
		// Opens the same input as a click on the description's row.
		handleValueInput(vd, values.isEmpty() ? null : values.get(0), values, !values.isEmpty());
	}
}
