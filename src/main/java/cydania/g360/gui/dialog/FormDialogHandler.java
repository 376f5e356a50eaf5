/*
 * Holds the dialog fragments for recording, viewing, finishing and deleting forms, plus the
 * callback interfaces they report through. Each nested dialog gets its inputs from newInstance or
 * setters and keeps them in plain fields, so those calls must come before the view is created.
 * Only FormWorkFlowFinishedDialog puts its input in the argument bundle. In onCreateView every
 * dialog builds a header, a body and a button row with ViewHelpers, then joins them with
 * generateDialogLayout. Buttons dismiss and then notify a listener or call into the host
 * ActFormInstance. The read-only value dialogs implement IOnValueActionClickListener: choosing a
 * row loads related rows through DaoFactory and opens a deeper dialog for multi-values, structs or
 * checklists.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueGroup;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.CheckListAdapter;
import cydania.g360.listAdapters.FormRecordedValuesListAdapter;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.listAdapters.ValuesForDescriptionListAdapter;
import cydania.g360.logic.datahandler.FormWorkFlowHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;

import dravaria.android.aMobis.io.Base64Coder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Abstract and with no members of its own, the class is only a container for the static nested
 * dialogs and listener interfaces below.
 */
public abstract class FormDialogHandler {

	/**
	 * 
	 * @category ValueGroups
	 * 
	 *
	 */
	public static class FormsValueGroupRecordingDialog extends MomentDialogFragment {

		/**
		 * The group whose label titles the header and which is passed back unchanged to the
		 * listener from both buttons.
		 */
		public ValueGroup valueGroup;
		/**
		 * Used by both button handlers without a null check, so newInstance must receive a
		 * non-null listener.
		 */
		private OnFormValueGroupRecordingFinishListener listener;

		/**
		 * Stores both references straight into fields, so this must run before show; nothing is
		 * saved to the argument bundle.
		 */
		public static FormsValueGroupRecordingDialog newInstance(ValueGroup valueGroup, OnFormValueGroupRecordingFinishListener listener) {
			FormsValueGroupRecordingDialog fragment = new FormsValueGroupRecordingDialog();
			fragment.valueGroup = valueGroup;
			fragment.listener = listener;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The group label is the header text, so valueGroup must already be set when the view
			// is created.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), valueGroup.getLabel(), R.drawable.ic_check_circle_white_36dp);
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			// The left button reports mandatoryCheck false to the listener; the right button
			// reports true.
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissing before the callback means the listener runs after this dialog has
					// been asked to close, so it can open the next dialog in its place.
					dismiss();
					listener.onFinishValueGroup(valueGroup, false);
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					listener.onFinishValueGroup(valueGroup, true);
				}
			});
			// The body is a fixed information text rather than a list; the last argument is true
			// when the fragment is embedded instead of shown as a dialog.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.FORM_VALUEGROUPMANDATORYFINISHED), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category StructValues
	 * 
	 *
	 */
	public static class FormRecordedStructDialog extends MomentDialogFragment implements IOnValueActionClickListener {

		/**
		 * Sub-descriptions of the struct; only these are listed, so values whose description is
		 * not in this list are never shown.
		 */
		private ArrayList<ValueDescription> structDesc;
		/**
		 * All values recorded for one struct instance, possibly several per sub-description; it is
		 * also searched in memory when a multiple row is chosen.
		 */
		private List<Value> structValues;

		/**
		 * Not used as a key: it is only the header text.
		 */
		private String structName;

		public static FormRecordedStructDialog newInstance() {
			FormRecordedStructDialog fragment = new FormRecordedStructDialog();
			return fragment;
		}

		/**
		 * Must be called before show, because onCreateView reads all three fields with no null
		 * checks.
		 */
		public void setData(String id, List<Value> values, ArrayList<ValueDescription> structDesc) {
			this.structName = id;
			this.structDesc = structDesc;
			this.structValues = values;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), structName, R.drawable.ic_format_list_bulleted_blue_24dp);
			ListView listView = new ListView(getActivity());
			// External descriptions of type 26 get their items loaded from the dynamic item table
			// with their filter before the adapter renders them. The shared description objects
			// are changed in place, so later users see the loaded items too.
			for (ValueDescription vd : structDesc) {
				if (vd.getType() == 26 && vd.isExternal()) {
					vd.setItems(DaoFactory.getInstance().createDynamicValueItemDao().getByColumn("dt_oid", EntityHelper.entityToList(vd.getExternalData().filter)));
				}
			}
			// This dialog is the adapter's action listener, so row taps come back to
			// onRecordedValuesChosen below.
			listView.setAdapter(new FormRecordedValuesListAdapter(getActivity(), structDesc, structValues, this));
			// Passing null and -1 for the second button gives a single Back button.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, listView, !getShowsDialog());
		}

		@Override
		public void onRecordedValuesChosen(ValueDescription vd, Value value, boolean isMultiple) {
			// Multiple values are taken from structValues already held in memory instead of being
			// queried again. Example: values with description ids A, B, A and a chosen description
			// A give a list of two values.
			if (isMultiple) {
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
				ArrayList<Value> vals = new ArrayList<Value>();
				for (Value v : structValues) {
					if (v.get_vdOid().equals(vd.getId())) {
						vals.add(v);
					}
				}
				// If no value matches, no dialog opens.
				if (vals.size() > 0) {
					dialog.setData(vd, vals);
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");
				}

				// Returning here keeps a multiple description from also going through the type
				// checks below.
				return;
			}
			// Type 18 rows open the checklist view; a null value (nothing recorded yet) opens
			// nothing.
			if (vd.getType() == 18) {
				if (value != null) {
					// Loads the check states already stored for this value, keyed by its id in
					// column v_oid.
					List<ValueCheckItem> specificValueCheckItems = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid", EntityHelper.entityToList(value.getId()));
					CheckList cl;
					// The checklist comes from the value's own cl_oid, not from the description.
					cl = DaoFactory.getInstance().createCheckListDao().getById(value.getCl_oid());
					/* Get all active checkListItems */
					List<CheckListItem> cli = DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid", EntityHelper.entityToList(cl.getId()), "active = 1", "priority");
					// Only active items, ordered by priority, are attached, so inactive items are
					// not shown even if they have stored states.
					cl.setItems(cli);
					// Gives every active item a ValueCheckItem: the stored one whose cli_oid
					// matches the item id, or a new one. Stored states with a null cli_oid never
					// match.
					for (CheckListItem item : cl.getItems()) {
						// Zu jedem Item das ValueItem finden, falls in der DB
						// noch nicht vorhanden -> sets it unselected
						boolean found = false;
						for (ValueCheckItem ci : specificValueCheckItems) {
							if (ci.getCli_oid() != null && item.getId().equals(ci.getCli_oid())) {
								item.setValueCheckItem(ci);
								found = true;
								break;
							}
						}
						if (!found) {

							// A new state gets a random id, links value and item, and starts at
							// the checklist default when mode is 2, otherwise 0. Example: mode 2
							// with default 3 starts the item at 3; any other mode starts it at 0.
							// The last argument is -1.
							ValueCheckItem newVci = new ValueCheckItem(UUID.randomUUID(), value.getId(), item.getId(), (cl.getMode() == 2) ? cl.getValue_default() : 0, -1l);
							// Added to the local list so that the full set is kept together;
							// nothing in this method writes it to the database.
							specificValueCheckItems.add(newVci);
							item.setValueCheckItem(newVci);
						}
					}

					// The checklist is passed with its items already merged, so the checklist
					// dialog only has to render it.
					FormRecordedCheckListDialog dialog = FormRecordedCheckListDialog.newInstance();
					dialog.setData(vd, cl);
					dialog.show(getFragmentManager(), "fragment_checklist");
				}

			} else if (vd.getType() == 10) {
				// A single type 10 value is wrapped in a one-element list so the multiple-values
				// dialog can show it.
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
				ArrayList<Value> vals = new ArrayList<Value>();
				vals.add(value);
				dialog.setData(vd, vals);
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");
			} else if (vd.getType() == 11) {
				// Type 11 takes the same route as type 10.
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
				ArrayList<Value> vals = new ArrayList<Value>();
				vals.add(value);
				dialog.setData(vd, vals);
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");

			}

		}

		/**
		 * Editing is not offered from the struct view, so delete and edit are no-ops.
		 */
		@Override
		public void onDeleteValueClick(Value value) {
			// not needed
		}

		@Override
		public void onEditValueClick(Value value) {
			// not needed
		}

		/**
		 * Assumes the host activity is an ActMoment; any other host makes this cast throw.
		 */
		@Override
		public void onShowFile(Uri uri) {
			((ActMoment) getActivity()).showPicture(uri);
		}
	}

	/**
	 * Lists every recorded value of one description. In edit mode each row can be edited or
	 * deleted through the host ActFormInstance; it also opens nested checklist and struct views.
	 */
	public static class FormRecordedMultipleValuesDialog extends MomentDialogFragment implements IOnValueActionClickListener {

		private List<Value> values;
		private ValueDescription vd;
		/**
		 * Defaults to false; setEditMode must be called before the view is built for the adapter
		 * to show edit actions.
		 */
		private boolean isEditMode;

		public static FormRecordedMultipleValuesDialog newInstance() {
			FormRecordedMultipleValuesDialog fragment = new FormRecordedMultipleValuesDialog();

			return fragment;
		}

		/**
		 * Both fields are read without null checks in onCreateView, so this must be called before
		 * show.
		 */
		public void setData(ValueDescription vd, List<Value> values) {
			this.vd = vd;
			this.values = values;
		}

		public void setEditMode(boolean edit) {
			this.isEditMode = edit;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Uses the context-aware label of the description as title.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), vd.getLabel(getActivity()), R.drawable.ic_pencil_white_48dp);
			// The adapter gets isEditMode and this listener, so the edit and delete taps on its
			// rows return to the handlers below.
			ValuesForDescriptionListAdapter adapter = new ValuesForDescriptionListAdapter(getActivity(), R.layout.value_list_item, values, vd, isEditMode, this);
			ListView listview = new ListView(getActivity());
			listview.setAdapter(adapter);
			// Fast scrolling helps when a description has many recorded values.
			listview.setFastScrollEnabled(true);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, listview, !getShowsDialog());
		}

		@Override
		public void onDeleteValueClick(Value value) {
			// Dismisses first, then deletes the value and refreshes the host; the host must be an
			// ActFormInstance, or the casts below throw.
			dismiss();
			((ActFormInstance) getActivity()).deleteValue(value);
			((ActFormInstance) getActivity()).refreshView(false);
		}

		@Override
		public void onEditValueClick(Value value) {
			// A type 13 value is a struct, so it is reopened through initStruct and the struct
			// list; any other type goes back through handleValueInput with the value to overwrite.
			dismiss();
			if (vd.getType() == 13) {
				((ActFormInstance) getActivity()).initStruct(vd, true, value);
				((ActFormInstance) getActivity()).showStructList(true);
			} else {
				((ActFormInstance) getActivity()).handleValueInput(vd, value, null, true);
			}
		}

		@Override
		public void onRecordedValuesChosen(ValueDescription vd, Value value, boolean isMultiple) {
			// Same checklist merge as in the struct dialog: stored check states are paired with
			// active items, and missing ones are created in memory from the checklist default.
			if (vd.getType() == 18) {
				if (value != null) {
					// Stored check states of this value, used to find each item's current state.
					List<ValueCheckItem> specificValueCheckItems = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid", EntityHelper.entityToList(value.getId()));
					CheckList cl;
					// The value's own checklist id selects the checklist.
					cl = DaoFactory.getInstance().createCheckListDao().getById(value.getCl_oid());
					/* Get all active checkListItems */
					List<CheckListItem> cli = DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid", EntityHelper.entityToList(cl.getId()), "active = 1", "priority");
					// Active items ordered by priority replace the checklist's item list.
					cl.setItems(cli);
					// Each active item gets its stored state or a fresh in-memory one; a stored
					// state is matched only through a non-null cli_oid equal to the item id.
					for (CheckListItem item : cl.getItems()) {
						// Zu jedem Item das ValueItem finden, falls in der DB
						// noch nicht vorhanden -> sets it unselected
						boolean found = false;
						for (ValueCheckItem ci : specificValueCheckItems) {
							if (ci.getCli_oid() != null && item.getId().equals(ci.getCli_oid())) {
								item.setValueCheckItem(ci);
								found = true;
								break;
							}
						}
						if (!found) {

							// In mode 2 the new state starts at the checklist default, otherwise
							// at 0.
							ValueCheckItem newVci = new ValueCheckItem(UUID.randomUUID(), value.getId(), item.getId(), (cl.getMode() == 2) ? cl.getValue_default() : 0, -1l);
							specificValueCheckItems.add(newVci);
							item.setValueCheckItem(newVci);
						}
					}

					// The merged checklist is handed to the checklist dialog for display.
					FormRecordedCheckListDialog dialog = FormRecordedCheckListDialog.newInstance();
					dialog.setData(vd, cl);
					dialog.show(getFragmentManager(), "fragment_checklist");
				}

			} else if (vd.getType() == 13) {
				// Show struct too
				FormRecordedStructDialog dialog = FormRecordedStructDialog.newInstance();
				// The struct's child values are found with the chosen value's id as the struct id.
				List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForStructId(value.getId());
				// With no child values the struct dialog is created but never shown.
				if (!CollectionHelper.isEmpty(values)) {
					// Builds the distinct sub-descriptions of the child values in order of first
					// appearance. Example: child values with ids A, B, A give [A, B]; the scan is
					// linear per value.
					ArrayList<ValueDescription> dhvd = new ArrayList<>();
					for (Value v : values) {
						boolean isIn = false;
						for (ValueDescription dvd : dhvd) {
							if (v.get_vdOid().equals(dvd.getId())) {
								isIn = true;
								break;
							}
						}
						if (!isIn) {
							// The sub-description is looked up on the chosen description itself; a
							// value whose id it doesn't know is left out of the list.
							ValueDescription dValDes = vd.getStructVDById(v.get_vdOid());
							if (dValDes != null) {
								dhvd.add(dValDes);
							}
						}
					}

					// The struct dialog gets the description label as its header and still gets
					// every child value.
					dialog.setData(vd.getLabel(getActivity()), values, dhvd);
					dialog.show(getFragmentManager(), "fragment_structvals");
				}
			}

		}

		@Override
		public void onShowFile(Uri uri) {
			((ActMoment) getActivity()).showPicture(uri);
		}
	}

	/**
	 * Shows one checklist with the states already attached to its items; it never writes anything
	 * back.
	 */
	public static class FormRecordedCheckListDialog extends MomentDialogFragment {

		private ValueDescription vd;

		private CheckList cl;

		public static FormRecordedCheckListDialog newInstance() {
			FormRecordedCheckListDialog fragment = new FormRecordedCheckListDialog();
			return fragment;
		}

		/**
		 * Both fields are read without null checks in onCreateView, so this must be called before
		 * show.
		 */
		public void setData(ValueDescription vd, CheckList cl) {
			this.vd = vd;
			this.cl = cl;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The checklist's own name is the title, not the description label.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), cl.getName(), R.drawable.ic_file_check_white_48dp);
			// If the description carries checklist XML, it is applied to the checklist before the
			// adapter reads it; this changes the passed checklist object in place.
			if (vd.getCheckListXML() != null) {

				cl.setExternalConfig(vd.getCheckListXML());
			}

			// The adapter is built with the value 1 and a null last argument.
			CheckListAdapter adapter = new CheckListAdapter(getActivity(), 1, cl, null);
			ExpandableListView elv = new ExpandableListView(getActivity());
			// Removing the group indicator hides the default expand arrow on each group row.
			elv.setGroupIndicator(null);

			elv.setAdapter(adapter);
			elv.setFastScrollEnabled(true);
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, elv, !getShowsDialog());
		}

	}

	/**
	 * 
	 * @category Values
	 * 
	 *
	 */

	public static class FormRecordedValuesDialog extends MomentDialogFragment implements IOnValueActionClickListener {

		/**
		 * When set, the dialog offers a take-value button that passes the form description on;
		 * when null, only Back is shown.
		 */
		private IOnFormChosenActionListener listener;
		private String headerText;
		/**
		 * Zero keeps the header's default icon; any other value is set as the header image.
		 */
		private int headerIcon;
		/**
		 * Passed to the adapter to hide the row icons.
		 */
		private boolean hideIcon;
		/**
		 * True lists only the recorded descriptions that are visible; false lists all recorded
		 * ones.
		 */
		private boolean checkVisibility;
		/**
		 * Must be set through setData before show; its descriptions and values fill the list, and
		 * its form instance id scopes the database lookups.
		 */
		FormInfo actFormInfo;

		public static FormRecordedValuesDialog newInstance() {
			FormRecordedValuesDialog fragment = new FormRecordedValuesDialog();
			return fragment;
		}

		public void setData(FormInfo formInfo) {
			this.actFormInfo = formInfo;
		}

		public void setHideIcon(boolean hideIcon) {
			this.hideIcon = hideIcon;
		}

		public void setHeaderInfo(String headerText, int headerIcon) {
			this.headerText = headerText;
			this.headerIcon = headerIcon;
		}

		public void setListener(IOnFormChosenActionListener listener) {
			this.listener = listener;
		}

		public void setCheckVisibility(boolean checkVisibility) {
			this.checkVisibility = checkVisibility;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A null header text falls back to the recorded-data string.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), (headerText == null) ? getCustomString(R.string.T_RecordedData) : headerText, R.drawable.ic_pencil_white_48dp);

			if (headerIcon != 0) {
				ImageView ivHeader = (ImageView) dialogHeader.findViewById(R.id.DHImage);
				ivHeader.setImageResource(headerIcon);
			}
			List<ValueDescription> descriptions;
			// The visibility flag picks which FormInfo method supplies the descriptions.
			if (checkVisibility) {
				descriptions = actFormInfo.getVisibleRecordedValueDescriptions();
			} else {
				descriptions = actFormInfo.getRecordedValueDescriptions();
			}
			// External type 26 descriptions load their dynamic items through the filter before
			// rendering, changing the shared objects.
			for (ValueDescription vd : descriptions) {
				if (vd.getType() == 26 && vd.isExternal()) {
					vd.setItems(DaoFactory.getInstance().createDynamicValueItemDao().getByColumn("dt_oid", EntityHelper.entityToList(vd.getExternalData().filter)));
				}
			}

			ListView listview = new ListView(getActivity());
			listview.setBackgroundColor(getResources().getColor(R.color.White));
			// The adapter gets all the form's values and pairs them with the chosen descriptions;
			// this dialog is its action listener.
			FormRecordedValuesListAdapter adapter = new FormRecordedValuesListAdapter(getActivity(), descriptions, actFormInfo.getValues(), this);
			adapter.setHideIcon(hideIcon);
			listview.setAdapter(adapter);

			LinearLayout dialogButtons;
			// With a listener the left button passes the form on and the right one just closes;
			// without one there is only Back.
			if (listener != null) {
				dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.TAKE_VALUE), R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.MENU_NEXT), R.drawable.ic_arrow_right_bold_circle_blue_48dp);
				dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The callback runs before dismiss, so the listener still sees this dialog
						// open while it reacts.
						listener.onFormChosen(actFormInfo.getFormDescription());
						dismiss();
					}
				});
				dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			} else {
				// Passing null and -1 for the second button gives a single Back button.
				dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
				dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, listview, !getShowsDialog());
		}

		@Override
		public void onRecordedValuesChosen(ValueDescription valueDescription, Value value, boolean isMultiple) {
			// Multiple values are loaded from the database for this form instance and description,
			// not filtered from a list in memory.
			if (isMultiple) {
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
				dialog.setData(valueDescription, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), valueDescription.getId()));
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");
			} else if (valueDescription.getType() == 18) {
				if (value != null) {
					// The checklist id comes from the recorded value.
					CheckList cl = DaoFactory.getInstance().createCheckListDao().getById(value.getCl_oid());
					/* Get all active checkListItems */
					List<CheckListItem> cli = DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid", EntityHelper.entityToList(cl.getId()), "active = 1", "priority");
					// Only active items, ordered by priority, are attached.
					cl.setItems(cli);
					// Here the stored check states are loaded after the items, but they are merged
					// the same way as in the other dialogs.
					List<ValueCheckItem> vcis = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid", EntityHelper.entityToList(value.getId()));
					// Each active item is paired with its stored state through a non-null matching
					// cli_oid, or else gets a new in-memory state.
					for (CheckListItem item : cl.getItems()) {
						// Zu jedem Item das ValueItem finden, falls in der DB
						// noch nicht vorhanden -> sets it unselected
						boolean found = false;
						for (ValueCheckItem ci : vcis) {
							if (ci.getCli_oid() != null && item.getId().equals(ci.getCli_oid())) {
								item.setValueCheckItem(ci);
								found = true;
								break;
							}
						}
						if (!found) {

							// A new state starts at the checklist default when mode is 2,
							// otherwise at 0; it is not written to the database here.
							ValueCheckItem newVci = new ValueCheckItem(UUID.randomUUID(), value.getId(), item.getId(), (cl.getMode() == 2) ? cl.getValue_default() : 0, -1l);
							vcis.add(newVci);
							item.setValueCheckItem(newVci);
						}
					}

					// The merged checklist is handed to the checklist dialog for display.
					FormRecordedCheckListDialog dialog = FormRecordedCheckListDialog.newInstance();
					dialog.setData(valueDescription, cl);
					dialog.show(getFragmentManager(), "fragment_checklist");
				}

			} else if (valueDescription.getType() == 13) {
				// Show struct too
				FormRecordedStructDialog dialog = FormRecordedStructDialog.newInstance();
				// Child values of the struct are loaded with the chosen value's id; unlike the
				// checklist branch, value is used without a null check here.
				List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForStructId(value.getId());
				// With no child values nothing is shown.
				if (!CollectionHelper.isEmpty(values)) {
					// Collects the distinct sub-descriptions in order of first appearance, for
					// example [A, B] from child ids A, B, A.
					ArrayList<ValueDescription> dhvd = new ArrayList<>();
					for (Value v : values) {
						boolean isIn = false;
						for (ValueDescription dvd : dhvd) {
							if (v.get_vdOid().equals(dvd.getId())) {
								isIn = true;
								break;
							}
						}
						if (!isIn) {
							// The struct description is looked up again through the form
							// description by id, so the chosen description must be present there;
							// unknown sub-ids are skipped.
							ValueDescription dValDes = actFormInfo.getFormDescription().getValueDescriptionById(valueDescription.getId()).getStructVDById(v.get_vdOid());
							if (dValDes != null) {
								dhvd.add(dValDes);
							}
						}
					}

					// The label becomes the struct dialog header; all child values are passed on.
					dialog.setData(valueDescription.getLabel(getActivity()), values, dhvd);
					dialog.show(getFragmentManager(), "fragment_structvals");
				}
			} else if (valueDescription.getType() == 10) {
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
				dialog.setData(valueDescription, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), valueDescription.getId()));
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");

			} else if (valueDescription.getType() == 11) {
				FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();

				dialog.setData(valueDescription, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), valueDescription.getId()));
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");

			}

		}

		/**
		 * The host activity must be an ActMoment for the file to be shown.
		 */
		@Override
		public void onShowFile(Uri file) {
			((ActMoment) getActivity()).showPicture(file);
		}

		/**
		 * The recorded-values view is read-only, so delete and edit do nothing.
		 */
		@Override
		public void onDeleteValueClick(Value value) {

		}

		@Override
		public void onEditValueClick(Value value) {

		}
	}

	/**
	 * 
	 * @category ExitReadonly
	 * 
	 *
	 */
	public static class FormOnExitReadOnlyValueDialog extends MomentDialogFragment implements IOnValueActionClickListener {

		/**
		 * Supplies the mandatory on-exit read-only descriptions, the recorded values and the form
		 * instance id; it must be passed to newInstance and not be null.
		 */
		FormInfo actFormInfo;

		private String headerText;
		private int headerIcon;
		/**
		 * Told when an unrecorded value is tapped and when Back is pressed; it is used without
		 * null checks.
		 */
		private OnFormExitReadOnlyClickedListener listener;

		/**
		 * Stores the form info and listener in fields; the header setters below are optional.
		 */
		public static FormOnExitReadOnlyValueDialog newInstance(FormInfo info, OnFormExitReadOnlyClickedListener listener) {
			FormOnExitReadOnlyValueDialog fragment = new FormOnExitReadOnlyValueDialog();
			fragment.actFormInfo = info;
			fragment.listener = listener;
			return fragment;
		}

		public void setHeaderText(String headerText) {
			this.headerText = headerText;
		}

		/**
		 * Zero leaves the default header icon in place.
		 */
		public void setHeaderIcon(int headerIcon) {
			this.headerIcon = headerIcon;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A null header text falls back to the recorded-data string.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), (this.headerText == null) ? getCustomString(R.string.T_RecordedData) : this.headerText, R.drawable.ic_pencil_white_48dp);

			if (headerIcon != 0) {
				ImageView ivHeader = (ImageView) dialogHeader.findViewById(R.id.DHImage);
				ivHeader.setImageResource(this.headerIcon);
			}
			// Only the descriptions that are mandatory on exit and read-only are listed.
			List<ValueDescription> descriptions = actFormInfo.getMandatoryOnExitReadOnlyValues();
			// External type 26 descriptions get their dynamic items loaded before the adapter
			// shows them.
			for (ValueDescription vd : descriptions) {
				if (vd.getType() == 26 && vd.isExternal()) {
					vd.setItems(DaoFactory.getInstance().createDynamicValueItemDao().getByColumn("dt_oid", EntityHelper.entityToList(vd.getExternalData().filter)));
				}
			}

			ListView listview = new ListView(getActivity());
			listview.setBackgroundColor(getResources().getColor(R.color.White));
			// Each row pairs one of these descriptions with the form's values, and taps return
			// here.
			listview.setAdapter(new FormRecordedValuesListAdapter(getActivity(), descriptions, actFormInfo.getValues(), this));

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Just dismiss the dialog -> next not readonly value will
					// be checked (if available!)
					FormOnExitReadOnlyValueDialog.this.listener.onFormExitReadOnlyValueDismissed();
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, listview, !getShowsDialog());
		}

		@Override
		public void onRecordedValuesChosen(ValueDescription vd, Value val, boolean isMultiple) {

			// Value hasn't been recorded yet -> start recording
			if (val == null) {
				// The listener is called before dismiss, so it can start recording for this
				// description while the dialog closes.
				listener.onFormExitReadOnlyValueClicked(vd);
				dismiss();
			} else {
				// For a recorded value the behaviour matches FormRecordedValuesDialog: multiple
				// values are loaded from the database for this form instance.
				if (isMultiple) {
					FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
					dialog.setData(vd, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), vd.getId()));
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");
				} else if (vd.getType() == 18) {

					// val is known to be non-null in this branch, so its checklist id can be used
					// directly.
					CheckList cl = DaoFactory.getInstance().createCheckListDao().getById(val.getCl_oid());
					/* Get all active checkListItems */
					List<CheckListItem> cli = DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid", EntityHelper.entityToList(cl.getId()), "active = 1", "priority");
					// Only active items, ordered by priority, are attached to the checklist.
					cl.setItems(cli);
					// Stored check states of this value, matched to items through cli_oid below.
					List<ValueCheckItem> vcis = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid", EntityHelper.entityToList(val.getId()));
					// Items without a stored state get a new in-memory one, so every item has a
					// state to render.
					for (CheckListItem item : cl.getItems()) {
						// Zu jedem Item das ValueItem finden, falls in der DB
						// noch nicht vorhanden -> sets it unselected
						boolean found = false;
						for (ValueCheckItem ci : vcis) {
							if (ci.getCli_oid() != null && item.getId().equals(ci.getCli_oid())) {
								item.setValueCheckItem(ci);
								found = true;
								break;
							}
						}
						if (!found) {

							// New states start at the checklist default in mode 2, otherwise at 0.
							ValueCheckItem newVci = new ValueCheckItem(UUID.randomUUID(), val.getId(), item.getId(), (cl.getMode() == 2) ? cl.getValue_default() : 0, -1l);
							vcis.add(newVci);
							item.setValueCheckItem(newVci);
						}
					}

					// The merged checklist is handed to the checklist dialog for display.
					FormRecordedCheckListDialog dialog = FormRecordedCheckListDialog.newInstance();
					dialog.setData(vd, cl);
					dialog.show(getFragmentManager(), "fragment_checklist");
				} else if (vd.getType() == 13) {
					// Show struct too
					FormRecordedStructDialog dialog = FormRecordedStructDialog.newInstance();
					// The struct's child values are loaded with the recorded value's id.
					List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForStructId(val.getId());
					if (!CollectionHelper.isEmpty(values)) {
						// Distinct sub-descriptions in order of first appearance, built by a
						// linear scan.
						ArrayList<ValueDescription> dhvd = new ArrayList<>();
						for (Value v : values) {
							boolean isIn = false;
							for (ValueDescription dvd : dhvd) {
								if (v.get_vdOid().equals(dvd.getId())) {
									isIn = true;
									break;
								}
							}
							if (!isIn) {
								// Requires the chosen description to be found through the form
								// description; unknown sub-ids are skipped.
								ValueDescription dValDes = actFormInfo.getFormDescription().getValueDescriptionById(vd.getId()).getStructVDById(v.get_vdOid());
								if (dValDes != null) {
									dhvd.add(dValDes);
								}
							}
						}

						dialog.setData(vd.getLabel(getActivity()), values, dhvd);
						dialog.show(getFragmentManager(), "fragment_structvals");
					}
				} else if (vd.getType() == 10) {
					// Type 10 and type 11 both list the database values of this description in the
					// multiple-values dialog.
					FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();
					dialog.setData(vd, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), vd.getId()));
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");
				} else if (vd.getType() == 11) {
					FormRecordedMultipleValuesDialog dialog = FormRecordedMultipleValuesDialog.newInstance();

					dialog.setData(vd, DaoFactory.getInstance().createValueDao().getSpecificValues(actFormInfo.getFormInstance().getId(), vd.getId()));
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_multivalue");

				}

			}
		}

		@Override
		public void onShowFile(Uri file) {
			((ActMoment) getActivity()).showPicture(file);
		}

		/**
		 * Read-only list: delete and edit do nothing.
		 */
		@Override
		public void onDeleteValueClick(Value value) {

		}

		@Override
		public void onEditValueClick(Value value) {

		}
	}

	/**
	 * 
	 * @category MandatoryWarnings
	 * 
	 *
	 */
	public static class FormMandatoryInputWarningDialog extends MomentDialogFragment {

		/**
		 * Switches the header, the button labels, the body text and the left action between
		 * discarding a task form and cancelling.
		 */
		private boolean isTaskForm;

		public static FormMandatoryInputWarningDialog newInstance() {
			FormMandatoryInputWarningDialog fragment = new FormMandatoryInputWarningDialog();
			return fragment;
		}

		public void setTaskForm(boolean isTask) {
			this.isTaskForm = isTask;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Task forms ask whether to dismiss; other forms show the mandatory header.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), (isTaskForm ? getCustomString(R.string.OVFORMS_DISMISS) + "?" : getCustomString(R.string.STRUCT_MANDATORY_HEADER)), R.drawable.ic_close_circle_white_48dp);

			// For TaskForms -> dismiss instead of cancel
			LinearLayout dialogButtons = null;
			// For task forms the left button deletes the form; otherwise it only closes it.
			if (isTaskForm) {
				dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.OVFORMS_DISMISS), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
				dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismisses first, then deletes the form if the host is an
						// ActFormInstance; on any other host the tap only closes the dialog.
						dismiss();
						if (getActivity() instanceof ActFormInstance) {
							((ActFormInstance) getActivity()).deleteForm();
						}

					}
				});
				dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			} else {
				// Non-task forms get Cancel and Back; Cancel closes the form and leaves its data
				// alone.
				dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Cancel), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
				dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						if (getActivity() instanceof ActFormInstance) {
							((ActFormInstance) getActivity()).closeForm();
						}
					}
				});
				dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}

			// The body text matches the mode chosen above: the mandatory-check message for task
			// forms, the cancel question otherwise.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), (isTaskForm ? getCustomString(R.string.OVFORMS_MANDATORYCHECK) : getCustomString(R.string.MENU_STRCUT_CANCEL) + "?"), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category PhotoEdit
	 * 
	 *
	 */
	public static class PhotoViewerDialog extends MomentDialogFragment {

		/**
		 * value holds the picture as Base64 text; it and valueDescription must be set through
		 * setValue before the view is built.
		 */
		private Value value;
		private ValueDescription valueDescription;
		private IOnPhotoActionClickListener listener;
		/**
		 * Defaults to true; when false the delete button is hidden even on override descriptions.
		 */
		private boolean isDeleteEnabled = true;

		/**
		 * Only the listener is set here; setValue must follow before show.
		 */
		public static PhotoViewerDialog newInstance(IOnPhotoActionClickListener listener) {
			PhotoViewerDialog fragment = new PhotoViewerDialog();
			fragment.listener = listener;
			return fragment;
		}

		/**
		 * Both fields are read without null checks during view creation.
		 */
		public void setValue(Value value, ValueDescription vd) {
			this.value = value;
			this.valueDescription = vd;
		}

		public void setDeleteEnabled(boolean enabled) {
			this.isDeleteEnabled = enabled;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), valueDescription.getLabel(getActivity()), R.drawable.ic_image_blue_24dp);
			// Reuses the value-edit row layout as the body instead of a dedicated layout.
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.value_edit_item, container, false);

			// The decoded bytes are kept final so the rework handler can pass the unscaled picture
			// on.
			final byte[] pic = Base64Coder.decode(value.getValue());
			// decodeByteArray returns null if the bytes are not a known image, so the value must
			// hold a decodable image.
			Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
			// x and y are the raw dimensions and feed the pixel label; the size label uses
			// pic.length / 1024 with integer division, so 1500 bytes shows as 1kB and anything
			// under 1024 bytes as 0kB.
			int x = bmp.getWidth();
			int y = bmp.getHeight();
			// Converting to double avoids integer division in the aspect ratio f = width / height.
			double f = x / Double.valueOf(y).doubleValue();
			// Scales to a fixed width of 256 and keeps the ratio. Example: 2000x1000 gives f = 2.0
			// and height 128; 1000x2000 gives f = 0.5 and height 512. Filtering is off.
			bmp = Bitmap.createScaledBitmap(bmp, 256, (int) (256 / f), false);
			((ImageView) layout.findViewById(R.id.ValueEditItemImage)).setImageBitmap(bmp);
			// Tapping the preview opens the full picture rather than the scaled one.
			layout.findViewById(R.id.ValueEditItemImage).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Decodes value again and writes it to a temp file named after the description
					// id plus .jpg, then hands its Uri to the listener.
					final Uri file = FileHelper.saveTempFile(getActivity(), Base64Coder.decode(PhotoViewerDialog.this.value.getValue()), PhotoViewerDialog.this.value.get_vdOid() + ".jpg");
					listener.onShowFile(file);
				}
			});
			((TextView) layout.findViewById(R.id.ValueEditItemTextDataSize)).setText(pic.length / 1024 + "kB");
			((TextView) layout.findViewById(R.id.ValueEditItemTextPixSize)).setText(x + "x" + y + "px ");

			// The main text and the right image of the reused row are not needed for a picture.
			layout.findViewById(R.id.ValueEditItemTextMain).setVisibility(View.GONE);
			layout.findViewById(R.id.ValueEditRightImage).setVisibility(View.GONE);
			// The time line shows the value's timestamp when one is present.
			TextView tv = (TextView) layout.findViewById(R.id.ValueEditItemTimeInfoText);
			// set time
			if (value.getTimeStamp() != null) {
				tv.setText(DateHelpers.getDateTimeFromTime(value.getTimeStamp().getTime(), getActivity()));
			} else {
				// Without a timestamp the text is blanked and its clock image hidden.
				tv.setText("");
				layout.findViewById(R.id.ValueEditItemTimeInfoImage).setVisibility(View.GONE);
			}

			// Delete and rework are offered only when the description allows overriding; otherwise
			// both buttons are hidden.
			if (valueDescription.isOverride()) {
				if (isDeleteEnabled) {
					// Add Delete Button
					layout.findViewById(R.id.ValueEditDeleteButton).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Dismisses before telling the listener, so the photo's removal is
							// handled after the viewer closes.
							dismiss();
							listener.onDeletePhoto();

						}
					});
				} else {
					layout.findViewById(R.id.ValueEditDeleteButton).setVisibility(View.GONE);
				}

				// Add Rework Button
				layout.findViewById(R.id.ValueEditReworkButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rework receives the clicked view and the full decoded bytes and leaves
						// the viewer open.
						listener.onEditPhoto(v, pic);
					}
				});
			} else {
				// Without override, both action buttons are hidden.
				layout.findViewById(R.id.ValueEditDeleteButton).setVisibility(View.GONE);
				layout.findViewById(R.id.ValueEditReworkButton).setVisibility(View.GONE);
			}

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, layout, !getShowsDialog());
		}

	}

	/**
	 * 
	 * @category StructCancel
	 * 
	 *
	 */
	public static class FormStructCancelDialog extends MomentDialogFragment {

		public static FormStructCancelDialog newInstance() {
			FormStructCancelDialog fragment = new FormStructCancelDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Warns that struct changes will be lost.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.STRUCT_MANDATORY_HEADER), R.drawable.ic_alert_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_DontSave), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// The left button (don't save) resets the struct on an ActFormInstance host;
					// Back just closes.
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).resetStruct();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getString(R.string.STRUCT_CHANGED_WARNING), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormFinish
	 * 
	 *
	 */
	public static class FormPrintInvoiceDialog extends MomentDialogFragment {

		/**
		 * May be null: both buttons check for it before calling back.
		 */
		private OnFormFinishListener listener;

		public static FormPrintInvoiceDialog newInstance(OnFormFinishListener listener) {
			FormPrintInvoiceDialog fragment = new FormPrintInvoiceDialog();
			fragment.listener = listener;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.MENU_PRINT_INVOICE), R.drawable.ic_file_check_white_48dp);

			// The left button is accept and the right is back.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			((ImageView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
			// The left button is styled as the chosen default with a white icon and bold text.
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accept finishes the form now; Back calls onFormFinishLater, so leaving still
					// counts as finishing later.
					dismiss();
					if (listener != null) {
						listener.onFormFinish();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onFormFinishLater();
					}
				}
			});

			// A null body gives a dialog with only a header and buttons.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, null, !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsFinish
	 * 
	 *
	 */
	public static class FormFinishDialog extends MomentDialogFragment {

		/**
		 * Unlike the print dialog, used without null checks, so newInstance needs a non-null
		 * listener.
		 */
		private OnFormFinishListener listener;

		public static FormFinishDialog newInstance(OnFormFinishListener listener) {
			FormFinishDialog fragment = new FormFinishDialog();
			fragment.listener = listener;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_FINISH), R.drawable.ic_file_check_white_48dp);

			// Accept finishes the form now; Later defers it.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Later), R.drawable.ic_timetable_blue_48dp);
			((ImageView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
			// Accept is styled as the chosen default.
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// Dismisses first, then finishes.
					listener.onFormFinish();
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Here the callback runs before dismiss, the opposite order to the accept
					// button.
					listener.onFormFinishLater();
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getString(R.string.FORMS_CLOSEINFO), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsFinish
	 * 
	 *
	 */
	public static class FormFinishNoDataWarningDialog extends MomentDialogFragment {

		public static FormFinishNoDataWarningDialog newInstance() {
			FormFinishNoDataWarningDialog fragment = new FormFinishNoDataWarningDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Shown when a form has no recorded data; accepting discards it.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_DISMISS), R.drawable.ic_clipboard_text_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes the form on an ActFormInstance host; on any other host accept only
					// closes the dialog.
					dismiss();
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).deleteForm();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getString(R.string.FORM_NODATARECORDED), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsDismiss
	 * 
	 *
	 */
	public static class FormDismissOnCloseDialog extends MomentDialogFragment {

		public static FormDismissOnCloseDialog newInstance() {
			FormDismissOnCloseDialog fragment = new FormDismissOnCloseDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Offers to remove or save a form when it is closed.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_DISMISS) + "?", R.drawable.ic_close_circle_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_CameraRemove), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Save), R.drawable.ic_check_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The left button deletes the form.
					dismiss();
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).deleteForm();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The right button closes the form and keeps it.
					dismiss();
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).closeForm();
					}
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OVFORMS_DISMISSEMPTY), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsDelete
	 * 
	 *
	 */
	public static class FormDeleteDialog extends MomentDialogFragment {

		public static FormDeleteDialog newInstance() {
			FormDeleteDialog fragment = new FormDeleteDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Confirms the deletion of the whole form.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_DELETE), R.drawable.ic_close_circle_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes only when the host is an ActFormInstance.
					dismiss();
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).deleteForm();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getString(R.string.OVFORMS_DELETEMESSAGE), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsDelete
	 * 
	 *
	 */
	public static class FormDeleteValuesDialog extends MomentDialogFragment {

		public static FormDeleteValuesDialog newInstance() {
			FormDeleteValuesDialog fragment = new FormDeleteValuesDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Confirms the deletion of the form's recorded values and keeps the form.
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_DELETEVALUES), R.drawable.ic_close_circle_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Calls deleteFormValues, not deleteForm, on an ActFormInstance host.
					dismiss();
					if (getActivity() instanceof ActFormInstance) {
						((ActFormInstance) getActivity()).deleteFormValues();
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Reuses the same body text as the delete dialog.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), getString(R.string.OVFORMS_DELETEMESSAGE), R.drawable.bg_white, R.drawable.ic_information_blue_48dp, false), !getShowsDialog());
		}
	}

	public static class FormWorkFlowFinishedDialog extends MomentDialogFragment {

		/**
		 * Type codes passed to newInstance; any value other than STRUCT_FINISHED is treated as a
		 * finished form.
		 */
		public static int FORM_FINISHED = 0, STRUCT_FINISHED = 1;
		/**
		 * Overrides only the struct header, and only when set before the view is built.
		 */
		public String headerText;

		/**
		 * The type is stored in the argument bundle, so it is read back from getArguments in
		 * onCreateView.
		 */
		public static FormWorkFlowFinishedDialog newInstance(int type) {
			FormWorkFlowFinishedDialog fragment = new FormWorkFlowFinishedDialog();
			Bundle args = new Bundle();
			args.putInt("type", type);
			fragment.setArguments(args);
			fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// This local shadows the field, which is why the field is read through this.headerText
			// below.
			String headerText = null;
			String infoText = null, acceptText = null;
			int type = getArguments().getInt("type");
			// The struct case uses the custom header when one is set; the form case always uses
			// the fixed entity-form text.
			if (type == STRUCT_FINISHED) {
				headerText = (this.headerText == null) ? getCustomString(R.string.STRUCT) : this.headerText;
				infoText = getCustomString(R.string.OVFORMS_FINISHWORKFLOWSTRUCT);
				acceptText = getCustomString(R.string.OVFORMS_FINISH);
			} else {
				headerText = getCustomString(R.string.HISTORY_ENTITY_FORM);
				infoText = getCustomString(R.string.OVFORMS_FINISHWORKFLOW);
				acceptText = getCustomString(R.string.OVFORMS_FINISH);
			}

			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText, R.drawable.ic_information_white_48dp);
			// The right button only dismisses, leaving the user on the values; the left one
			// finishes.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), acceptText, R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Werte), R.drawable.ic_pencil_blue_48dp);

			// Closing returns to the form values unchanged.
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();

				}
			});

			// The finish button is styled as the chosen default.
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((ImageView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);

			// Finishing triggers the host's home image as if it were tapped; the host must be an
			// ActFormInstance that contains ABImageHome.
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ActFormInstance) getActivity()).findViewById(R.id.ABImageHome).performClick();
					dismiss();

				}
			});

			// Passing -1 as the icon shows the info text without an image.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createInfoView(getActivity(), infoText, R.drawable.bg_white, -1, false), !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category Forms
	 * 
	 *
	 */
	public static class AvailableFormsDialog extends MomentDialogFragment {

		/**
		 * Must be set with setForms before show; list positions index straight into it.
		 */
		private ArrayList<FormDescription> fd;

		private IOnFormChosenActionListener listener;

		/**
		 * The listener receives the chosen form; it is not null-checked.
		 */
		public static AvailableFormsDialog newInstance(IOnFormChosenActionListener listener) {
			AvailableFormsDialog fragment = new AvailableFormsDialog();
			fragment.listener = listener;
			fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
			return fragment;
		}

		public void setForms(ArrayList<FormDescription> fd) {

			this.fd = fd;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS), R.drawable.ic_information_white_48dp);
			// One row per form description, in the order of fd.
			ListView listview = new ListView(getActivity());
			listview.setAdapter(new FormsNewListAdapter(getActivity(), fd));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// pos indexes into fd directly, which relies on the adapter showing fd in the
					// same order.
					listener.onFormChosen(fd.get(pos));
					dismiss();
				}
			});
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, listview, !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category FormsSort
	 * 
	 *
	 */
	public static class FormFilterDialog extends MomentDialogFragment {

		public static FormFilterDialog newInstance() {
			FormFilterDialog fragment = new FormFilterDialog();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_SORT), R.drawable.ic_autorenew_white_48dp);

			// The two sort options are stacked in a vertical LinearLayout rather than a ListView.
			LinearLayout list = new LinearLayout(getActivity());
			list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			list.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			list.setOrientation(LinearLayout.VERTICAL);

			// A list row with a title, no subtitle and no icon.
			LinearLayout ll1 = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.OVFORMS_SORTEDITDATE), null, -1);
			ll1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			list.addView(ll1);
			LinearLayout ll2 = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.OVFORMS_SORTCREATION), null, -1);
			ll2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			list.addView(ll2);
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, list, !getShowsDialog());
		}
	}

	/**
	 * 
	 * @category WorkFlowDialogs
	 * 
	 *
	 */

	public static class FormWorkFlowRepeatStepDialog extends MomentDialogFragment {

		/**
		 * Drives the workflow; the buttons either move to the next step or repeat the current one.
		 */
		private FormWorkFlowHandler handler;
		private String currentVDTitle;
		private int currentVDIcon;

		/**
		 * Title and icon describe the step being offered for repeat.
		 */
		public static FormWorkFlowRepeatStepDialog newInstance(FormWorkFlowHandler handler, String currentVDTitle, int currentVDIcon) {
			FormWorkFlowRepeatStepDialog fragment = new FormWorkFlowRepeatStepDialog();
			fragment.handler = handler;
			fragment.currentVDTitle = currentVDTitle;
			fragment.currentVDIcon = currentVDIcon;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVFORMS_REPEAT), R.drawable.ic_information_white_48dp);

			// The left button goes to the next step; the right one records the current step again.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.MENU_NEXT), R.drawable.ic_arrow_right_bold_circle_blue_48dp, getCustomString(R.string.OVTIME_RECORD), R.drawable.ic_check_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The handler is called before dismiss, so the step changes while this dialog
					// is still shown.
					handler.repeatCurrentStep();
					dismiss();
				}
			});

			// The next-step button is styled as the chosen default.
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((ImageView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moves the workflow on, then closes.
					handler.doNextWorkFlowStep();
					dismiss();
				}
			});

			// The body shows the current step's title and icon with the repeat explanation beneath
			// it.
			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader, dialogButtons, ViewHelpers.createListLayout(getActivity(), currentVDTitle, getString(R.string.OVFORMS_REPEATBODY), currentVDIcon), !getShowsDialog());
		}
	}

	/**
	 * Interface to handle callbacks when the form is finished
	 * 
	 */
	public interface OnFormFinishListener {

		/**
		 * Callback for button Finish (direct)
		 */
		public void onFormFinish();

		/**
		 * Callback for button Finish later
		 */
		public void onFormFinishLater();

	}

	/**
	 * Interface for receiving information about the FormValueGroupDialog like
	 * onFinishValueGroupRecording
	 * 
	 */
	public interface OnFormValueGroupRecordingFinishListener {
		/**
		 * Method that should be called when recording of the value is finished
		 */
		public void onFinishValueGroup(ValueGroup vg, boolean mandatoryCheck);

	}

	/**
	 * Interface for receiving information about OnExitReadOnlyValue Dialog
	 */
	public interface OnFormExitReadOnlyClickedListener {
		/**
		 * Called when a value that has not been recorded yet is clicked
		 */
		public void onFormExitReadOnlyValueClicked(ValueDescription vd);

		/**
		 * Called by the Back button of the exit read-only dialog, before it dismisses itself.
		 */
		public void onFormExitReadOnlyValueDismissed();

	}

	/**
	 * Interface for receiving information about the Photo
	 * 
	 */
	public interface IOnPhotoActionClickListener {
		/**
		 * Called after the viewer has been dismissed.
		 */
		public void onDeletePhoto();

		/**
		 * v is the tapped rework button and pic the full decoded picture, not the scaled preview.
		 */
		public void onEditPhoto(View v, byte[] pic);

		/**
		 * Receives the Uri of the temp file written from the photo value.
		 */
		public void onShowFile(Uri file);

	}

	/**
	 * Interface for receiving information about the recorded values
	 * 
	 */
	public interface IOnValueActionClickListener {
		/**
		 * Called with edit mode on in the multiple-values dialog; the read-only dialogs leave it
		 * empty.
		 */
		public void onDeleteValueClick(Value value);

		/**
		 * In the multiple-values dialog, structs reopen through initStruct and other types through
		 * handleValueInput.
		 */
		public void onEditValueClick(Value value);

		/**
		 * Called when a row is tapped; value may be null when nothing is recorded, and isMultiple
		 * marks a description with several values.
		 */
		public void onRecordedValuesChosen(ValueDescription valueDescription, Value value, boolean isMultiple);

		/**
		 * The dialogs here forward it to the host's showPicture.
		 */
		public void onShowFile(Uri file);
	}

	/**
	 * Interface for receiving information about the chosen form
	 * 
	 */
	public interface IOnFormChosenActionListener {
		/**
		 * Called by the take-value button of the recorded-values dialog and by a row tap in the
		 * available-forms list.
		 */
		public void onFormChosen(FormDescription formDesc);
	}

}
