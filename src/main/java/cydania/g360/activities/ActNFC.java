/*
 * Links an NFC tag to a resource in steps: the user picks a resource type and a resource, scans a
 * tag, clears the tag first if it holds data, then sends the assignment to the server.
 * currentStep, cardID and toAssign are the shared state that the single tag button reads to decide
 * what its next tap does. reset and resetNFCView roll that state back. The type, resource, NFC and
 * info dialog callbacks advance the steps, and the private handler receives the server's answer.
 * Going back returns RESULT_OK, with NEWDATA once an assignment has succeeded.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.identifiers.Identifier;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;

public class ActNFC extends ActMoment implements ResourceDialogHandler.OnResourcePickedListener,
		PickerDialogHandler.OnResourceTypePickedListener,
		PickerDialogHandler.OnNFCPickedListener, GeneralDialogs.IInfoListener {

	public static final String NFCDATA = "NFCDATA";
	private static final String TAG = "NFC";

	/**
	 * mode is the selected resource type. resourceType is the type whose resources were last
	 * loaded, so loadResources can skip the reload when the two match.
	 */
	private int mode, resourceType;
	/**
	 * Holds one of the three STEP values and selects what the tag button does on its next tap.
	 */
	private int currentStep;
	public static final int STEP_SCAN_ID = 0;
	public static final int STEP_DELETE_CONTENT = 1;
	public static final int STEP_DO_ASSIGNMENT = 2;
	/**
	 * Taken from the first picked resource and cleared by reset.
	 */
	private Resource toAssign;
	/**
	 * Id of the scanned tag; null until a tag is picked and again after resetNFCView.
	 */
	private String cardID;
	/**
	 * Set only after the server confirms an assignment; onBackPressed reads it.
	 */
	private boolean newData;
	private List<Resource> resources;
	private List<Identifier> identifiers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected String getActivityName() {
		return "ActNFC".toUpperCase();
	}

	@Override
	protected void initActivityData() {

		// Offers the four types 1, 11, 2 and 12; the choice comes back through onResTypePicked.
		findViewById(R.id.IBSRChoose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final PickerDialogHandler.ResourceTypePickerDialog dialog = PickerDialogHandler.ResourceTypePickerDialog.newInstance(ActNFC.this);

						dialog.addResType(1);
						dialog.addResType(11);
						dialog.addResType(2);
						dialog.addResType(12);

						dialog.show(getSupportFragmentManager(),"frag_type_chooser");
					}
				});

		// Opens the list for the current mode without changing the type.
		findViewById(R.id.LLSRContainer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showResources();
					}
				});

		findViewById(R.id.NFCLLTagInfo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In the scan and delete steps a tap opens the NFC picker. In the delete
						// step the picker also gets the scanned card id as the required one.
						if (currentStep == STEP_SCAN_ID || currentStep == STEP_DELETE_CONTENT) {

							PickerDialogHandler.NFCPickerDialog dialog;

							if (currentStep == STEP_SCAN_ID) {
								dialog = PickerDialogHandler.NFCPickerDialog.newInstance(ActNFC.this,STEP_SCAN_ID);
							}
							else {
								dialog = PickerDialogHandler.NFCPickerDialog.newInstance(ActNFC.this,STEP_DELETE_CONTENT);
								dialog.setRequiredCardId(cardID);
							}

							dialog.setHeaderIcon(R.drawable.ic_tag_text_outline_blue_24dp);
							dialog.setHeaderText(getCustomString(R.string.NFC_DORECORD));
							dialog.show(getSupportFragmentManager(), "fragment_nfcscan");
							
						} else if (currentStep == STEP_DO_ASSIGNMENT) {
							// In the assignment step the request carries the picked resource id,
							// the card id and the identifier type mapped from mode, and its reply
							// arrives on the private handler.
							Logger.info("DOING ASSINGMENT");
							((MomentApp)getApplication()).doMomentServiceIdentifierRequest(ActNFC.this.handler, toAssign.getId(), cardID, getCurrentIdentifierType());
							showWaitDialog(getCustomString(R.string.NFC_DO_ASSIGNMENT), true);
						}
					}
				});

		findViewById(R.id.NFCButtonReset).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reset();
					}

				});

		// Starts at type 1 and the scan step. Resources for type 1 load at once because
		// resourceType still holds its default 0.
		mode = 1;
		currentStep = STEP_SCAN_ID;
		newData = false;
		
		loadResources();
	}

	private void showResources() {
		final ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog
				.newInstance(this);
		dialog.setResources(resources,1);
		dialog.show(getSupportFragmentManager(),"fragment_reschooser");
	}
	
	@Override
	protected void initMenu() {

		((TextView) findViewById(R.id.ABInfoText))
				.setText(getCustomString(R.string.NFC_WRITE_DATA));
		((TextView) findViewById(R.id.ABInfoSubText)).setText(DateHelpers
				.getDateFromTime(Controller.get().clock_getCurrentTimeMillis(),
						2, this));
		((ImageView) findViewById(R.id.ABImageHome))
				.setImageResource(R.drawable.ic_home_white_48dp);

		// Home goes through showOverview to onBackPressed, so both deliver the same result.
		findViewById(R.id.LLABHome).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOverview();
			}
		});

		findViewById(R.id.LLABOptions).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// When GENERAL_SHOW_MENU is false (its default is true), the options
						// button asks for the admin password in mode 2 instead of opening the
						// menu.
						if (!PreferenceManager.getDefaultSharedPreferences(
								ActNFC.this).getBoolean(
								"GENERAL_SHOW_MENU", true)) {
							showAdminPWView(2);
						} else {
							showMenu(v);
						}
					}
				});

		findViewById(R.id.LLABAction1).setVisibility(View.GONE);
		findViewById(R.id.LLABAction2).setVisibility(View.GONE);

	}

	/**
	 * Inflates nfc only to keep its SVActNfc view, then swaps in layoutcontainer and adds that
	 * view to LLMainBody. The mode argument is not read.
	 */
	@Override
	protected void initGui(int mode) {

		setContentView(R.layout.nfc);
		ScrollView embeddedView = (ScrollView) findViewById(R.id.SVActNfc);

		setContentView(R.layout.layoutcontainer);

		((LinearLayout) findViewById(R.id.LLMainBody)).addView(embeddedView);

	}

	private void showOverview() {
		onBackPressed();
	}

	/**
	 * Adds NEWDATA=true only after at least one successful assignment; otherwise the result is a
	 * bare RESULT_OK.
	 */
	@Override
	public void onBackPressed() {

		if (newData) {
			Intent returnIntent = new Intent();
			Bundle data = new Bundle();
			data.putBoolean("NEWDATA", true);

			returnIntent.putExtras(data);
			setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * Left empty because the home button here is wired in initMenu.
	 */
	@Override
	public void back2Home() {
		// do nothing
	}

	private void loadResources() {

		// Example: starting with mode 1 and resourceType 0 loads type 1. Picking 11 then loads
		// type 11, and picking 11 again keeps the cached list. Identifiers are refreshed together
		// with the resources.
		if (resourceType != mode || resources == null) {
			identifiers = ResourceDataHandler.getInstance().getIdentifiers();
			resources = ResourceDataHandler.getInstance()
					.getResourcesForType(mode);
			resourceType = mode;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Only the first resource is used, and a null or empty list leaves the screen unchanged. After
	 * a choice, both pickers are disabled until reset, so the tag goes to the resource on display.
	 */
	@Override
	public void onResourcePicked(List<Resource> resources) {
		if (resources != null && resources.size() > 0) {
			toAssign = resources.get(0);

			findViewById(R.id.NFCLLResInfoContainer).setVisibility(View.VISIBLE);

			ResourceGuiRenderer.renderResourceMainView(toAssign, null,
					(LinearLayout) findViewById(R.id.NFCLLResInfo), this,
					2, true);

			((ImageView) findViewById(R.id.NFCLLResInfo).findViewById(
					R.id.resourceRightImage))
					.setImageResource(R.drawable.ic_check_circle_green_18dp);
			// The green check icon on the rendered resource marks it as the chosen one.
			findViewById(R.id.NFCLLResInfo).findViewById(
					R.id.resourceRightImage).setVisibility(View.VISIBLE);

			findViewById(R.id.NFCLLTagInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.NFCButtonReset).setVisibility(View.VISIBLE);

			findViewById(R.id.LLSRContainer).setEnabled(false);
			findViewById(R.id.IBSRChoose).setEnabled(false);
		}
	}

	@Override
	public void onResTypePicked(int res) {
		// A value of -1 means no type was chosen. Otherwise the label, the cached list and the
		// list dialog follow the new type, in that order.
		if (res != -1) {
			this.mode = res;
			renderButtonView();
			loadResources();
			showResources();
		}
	}

	private void renderButtonView() {

		// A type outside the four cases keeps the previous icon and label.
		switch (mode) {
		case 1:
			((ImageView) findViewById(R.id.NFCUserIconLeft))
					.setImageResource(Resource.getMenuIconForResource(
							1, true));
			((TextView) findViewById(R.id.NFCSelectResourceText))
					.setText(getCustomString(R.string.NFC_CHOOSE_USER));
			break;
		case 11:
			((ImageView) findViewById(R.id.NFCUserIconLeft))
					.setImageResource(Resource.getMenuIconForResource(
							11, true));
			((TextView) findViewById(R.id.NFCSelectResourceText))
					.setText(getCustomString(R.string.NFC_CHOOSE_PLACE));
			break;
		case 2:
			((ImageView) findViewById(R.id.NFCUserIconLeft))
					.setImageResource(Resource.getMenuIconForResource(
							2, true));
			((TextView) findViewById(R.id.NFCSelectResourceText))
					.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE));
			break;
		case 12:
			((ImageView) findViewById(R.id.NFCUserIconLeft))
					.setImageResource(Resource.getMenuIconForResource(
							12, true));
			((TextView) findViewById(R.id.NFCSelectResourceText))
					.setText(ResourceDescription.getNameByType(this,
							12, null));
			break;
		}
	}

	/**
	 * Returns to the scan step but keeps the chosen resource, so another tag can be scanned for
	 * it.
	 */
	private void resetNFCView() {

		this.cardID = null;
		this.currentStep = 0;

		findViewById(R.id.NFCLLTagChosen).setVisibility(View.GONE);
		((TextView) findViewById(R.id.NFCTagText)).setText("");

		findViewById(R.id.NFCLLTagData).setVisibility(View.GONE);

		((Button) findViewById(R.id.NFCLLTagInfo))
				.setText(getCustomString(R.string.NFC_DORECORD));
		((Button) findViewById(R.id.NFCLLTagInfo)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nfc_white_48dp, 0, 0, 0);
	}

	/**
	 * Sets the step that turns the next tap of the tag button into the server request.
	 */
	private void readyForAssignment() {
		currentStep = STEP_DO_ASSIGNMENT;

		findViewById(R.id.NFCLLTagData).setVisibility(View.GONE);

		((Button) findViewById(R.id.NFCLLTagInfo))
				.setText(getCustomString(R.string.NFC_WRITE_DATA));
		((Button) findViewById(R.id.NFCLLTagInfo)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_white_48dp, 0, 0, 0);
	}

	/**
	 * Rolls back both the tag state and the chosen resource, and enables the pickers again.
	 */
	private void reset() {
		resetNFCView();

		findViewById(R.id.NFCLLResInfoContainer).setVisibility(View.GONE);
		findViewById(R.id.NFCLLTagInfo).setVisibility(View.GONE);
		findViewById(R.id.NFCButtonReset).setVisibility(View.GONE);

		this.toAssign = null;

		findViewById(R.id.LLSRContainer).setEnabled(true);
		findViewById(R.id.IBSRChoose).setEnabled(true);
	}


	/**
	 * Checks against the identifiers stored now, reloaded into ResourceDataHandler, across all
	 * resource types. A null cardID always yields false.
	 */
	private boolean isAlreadyUsed() {
		if (cardID != null) {
			ResourceDataHandler.getInstance().loadIdentifiers();
			identifiers = ResourceDataHandler.getInstance().getIdentifiers();
			// The first identifier whose key equals the card id ends the loop with true.
			for (Identifier i : identifiers) {
				if (cardID.equals(i.getIdentifier_key())) {
					return true;
				}
			}
		}

		return false;
	}

	// maps the selected resource type to the identifier type sent to the server
	private int getCurrentIdentifierType() {
		switch (mode) {
		case 1:
			return 2;

		case 2:
			return 4;

		case 11:
			return 3;

		case 12:
			return 5;

		}

		return -1;
	}

	@Override
	public Handler getHandler() {
		// Returns null; the assignment request gets the private handler field directly instead.
		return null;
	}
	
	// NFC Resource picker
	@Override
	public void onNFCPicked(String iD, String dataContent) {
		// A tag with null or empty data goes straight to the assignment step, and a tag with data
		// must first be cleared in the delete step. The already-used check runs afterwards in both
		// cases, so the step is already set when its dialog appears.
		this.cardID = iD;

		findViewById(R.id.NFCLLTagChosen).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.NFCTagText)).setText(iD);

		if (dataContent == null|| dataContent.equals("")) {
			readyForAssignment();
		} else {
			currentStep = STEP_DELETE_CONTENT;

			findViewById(R.id.NFCLLTagData).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.NFCLLTagInfo))
					.setText(getCustomString(R.string.Menu_ClearAppData));
			((Button) findViewById(R.id.NFCLLTagInfo)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_circle_white_48dp, 0, 0, 0);
		}

		if (isAlreadyUsed()) {

			final GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(this);

			dialog.setHeaderText(getCustomString(R.string.NFC_ALREDY_ASSIGNED));
			dialog.setInfoText(getCustomString(R.string.NFC_ASSIGN_AVAILABLE));

			// The card id is looked up again to find the owning identifier, and the dialog shows
			// the resource with that identifier's r_oid.
			dialog.setResource(ResourceDataHandler.getInstance().getResource(
					ResourceDataHandler.getInstance()
							.getIdentifierForCardId(cardID).getR_oid()));

			// Not cancelable. Dismissing calls onInfoDismissed, which discards the tag through
			// resetNFCView, while onInfoConfirmed does nothing.
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(),"frag_alreadyUsed");
		}

	}

	@Override
	public void onNFCWritten(String data, boolean success) {

	}

	@Override
	public void onNFCCleared(String data, boolean success) {
		// A null data value only shows a toast. A successful clear moves on to the assignment
		// step, and a failed clear with data keeps the delete step.
		if (data == null) {
			Toast.makeText(ActNFC.this,
					getCustomString(R.string.NFC_WRONGDATA),
					Toast.LENGTH_SHORT).show();
		} else if (success) {
			readyForAssignment();
		}

	}

	@Override
	public void onInfoDismissed() {
		resetNFCView();
	}

	@Override
	public void onInfoConfirmed() {
		
	}


	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 38 means the assignment succeeded: the app syncs, newData is set and
			// everything resets for the next tag. Message 39 only reports the failure and keeps
			// the resource, the tag and step 2, so the next tap of the button sends the request
			// again.
			if (msg.what == 38) {

				hideWaitDialog();

				Toast.makeText(ActNFC.this,
						getCustomString(R.string.NFC_ASSIGN_OK),
						Toast.LENGTH_SHORT).show();

				((MomentApp) getApplication()).doSync();

				newData = true;
				reset();

			} else if (msg.what == 39) {

				hideWaitDialog();

				Toast.makeText(ActNFC.this,
						getCustomString(R.string.NFC_ASSIGN_NOK),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
