/*
 * Edits one NTRIP connection profile in a dialog fragment. newInstance stores the profile, its
 * list position, the service and the save handler; onCreateView binds labels, fields and
 * listeners, then fills the fields from the profile; the save button validates and hands the
 * edited profile to the handler. The mount point can be typed in, or picked from the list a fetch
 * through NtripService returns. The dialog itself observes the fetch result and listens to both
 * pickers, and each route ends by writing the chosen text into the mount point field.
 */
package cydania.g360.cydania.dialogs;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.ntrip.client.INtripMountPointsObserver;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.util.EntityHelper;

import java.lang.reflect.Field;
import java.util.List;

public class NtripSettingDialog extends MomentDialogFragment implements ViewHelpers.DialogButtonListener,
		INtripMountPointsObserver, PickerDialogHandler.OnTextPickedListener,
		PickerDialogHandler.StringListPickerDialog.StringPicker {

	/**
	 * Receives the edited profile on save; its boolean result decides whether the dialog closes.
	 */
	private INtripSettingActionHandler handler;
	private ViewHolder mHolder;
	/**
	 * List position of the profile, passed back to handler.save unchanged.
	 */
	private int mPosition;
	private NtripSettings setting;
	/**
	 * Null until a fetch reports back; while null or empty, a click on the mount point opens a
	 * free-text picker instead of a list picker.
	 */
	private List<String> mountPoints;
	private NtripService ntripService;

	public static NtripSettingDialog newInstance(NtripSettings setting,
			int position, NtripService ntripService,
			INtripSettingActionHandler actionHandler) {

		NtripSettingDialog dlg = new NtripSettingDialog();
		dlg.mPosition = position;
		dlg.setting = setting;
		dlg.handler = actionHandler;
		dlg.ntripService = ntripService;

		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ntrip_setting, container, false);

		LinearLayout viewTitle = ViewHelpers.createAlternativeDialogHeader(
				inflater.getContext(),
				getCustomString(R.string.NTRIP_SETTING),
				R.drawable.ic_wrench_white_48dp);
		LinearLayout viewDialogBtns = ViewHelpers.createDialogButtons(
				inflater.getContext(), this,

				R.string.Menu_Save, R.drawable.ic_check_circle_blue_48dp,
				R.string.Menu_Cancel,
				R.drawable.ic_arrow_left_bold_circle_blue_48dp);

		mHolder = new ViewHolder(view);

		mHolder.lProfileName
				.setText(getCustomString(R.string.NTRIP_PROFILE_NAME));
		mHolder.lAddress.setText(R.string.T_address);
		mHolder.lPort.setText(getCustomString(R.string.PORT));
		mHolder.lUsername.setText(getCustomString(R.string.username));
		mHolder.lPassword.setText(getCustomString(R.string.T_Password));

		mHolder.mountPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EntityHelper.listIsNullOrEmpty(mountPoints)) {
					// show text picker
					PickerDialogHandler.TextPickerDialog update = PickerDialogHandler.TextPickerDialog
							.newInstance(NtripSettingDialog.this);
					update.setHeaderText(NtripSettingDialog.this
							.getCustomString(R.string.INSERT_MOUNTPOINT));
					((ActMoment) getActivity()).showDialogFragment(update,
							"frag_mp_picker", true);

				} else { // show mount points picker
					((ActMoment) getActivity()).showDialogFragment(
							PickerDialogHandler.StringListPickerDialog.newInstance(
									NtripSettingDialog.this, mountPoints),
							"frag_string_picker", true);
				}
			}
		});

		mHolder.fetchMountPointsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both address and port must be filled before fetching. The port check after that
				// keeps populateModel's parseInt from throwing, since isValidPortText on its own
				// accepts empty text.
				if (TextUtils.isEmpty(mHolder.address.getText().toString())
						|| TextUtils.isEmpty(mHolder.port.getText().toString())) {
					Toast.makeText(
							getActivity(),
							R.string.NTRIP_MSG_FETCH_MOUNTPOINTS_REQUIRED_FIELDS,
							Toast.LENGTH_SHORT
									).show();
				} else {
					if (isValidPortText(mHolder.port.getText()
							.toString())) {
						// populateModel writes every field into setting before the fetch, so the
						// profile object already holds the typed values even if the dialog is
						// later cancelled.
						ntripService.fetchMountPoints(populateModel(),
								NtripSettingDialog.this);
					} else {
						Toast.makeText(getActivity(), R.string.PORT_INVALID,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		this.populateView(setting);

		return ViewHelpers.generateDialogLayout(inflater.getContext(),
				viewTitle, viewDialogBtns, view, !this.getShowsDialog());
	}

	/**
	 * Leaves all fields empty when set is null; the int port is shown as decimal text, so 2101
	 * becomes "2101".
	 */
	private void populateView(NtripSettings set) {
		if (set != null) {
			mHolder.profileName.setText(set.getName());
			mHolder.address.setText(set.getCasterAddress());
			mHolder.port.setText(Integer.toString(set.getPort()));
			mHolder.mountPoint.setText(set.getMountpoint());
			mHolder.username.setText(set.getUsername());
			mHolder.password.setText(set.getPassword());
		}
	}

	/**
	 * Writes the current field text into the setting instance given to newInstance and returns
	 * that same instance, not a copy. Integer.parseInt throws on empty or non-digit port text, so
	 * callers check the port first.
	 */
	private NtripSettings populateModel() {

		setting.setName(mHolder.profileName.getText().toString());
		setting.setCasterAddress(mHolder.address.getText().toString());
		setting.setPort(Integer.parseInt(mHolder.port.getText().toString()));
		setting.setMountpoint(mHolder.mountPoint.getText().toString());
		setting.setUsername(mHolder.username.getText().toString());
		setting.setPassword(mHolder.password.getText().toString());

		return setting;
	}

	/**
	 * True if the text is digits only and, when non-empty, fits in an int.
	 */
	private boolean isValidPortText(String text) {
		// isDigitsOnly is true for empty text, so empty text passes here. A value like
		// "99999999999" also passes this check, but it overflows int and is rejected by the catch
		// below.
		if (!TextUtils.isDigitsOnly(text)) {
			return false;
		}
		try {
			if (text.length() > 0) {
				Integer.parseInt(text);
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Checks every ViewHolder field by reflection. The port must be digits only and fit in an int, and every
	 * TextView field must be non-empty, including the labels, the mount point and the button. The
	 * implicit outer-instance field is not a TextView and is skipped.
	 */
	private boolean validateSetting() {
		// Any TextView field later added to ViewHolder is checked here as well, and must be
		// non-empty for save to proceed.
		for (Field f : ViewHolder.class.getDeclaredFields()) {
			try {
				Object view = f.get(mHolder);
				String fname = f.getName();
				
				// A port that fails the digit check shows PORT_INVALID. A valid or empty port
				// falls through to the emptiness check below, so empty port text reports
				// DH_Mandatory instead.
				if (fname.equals("port") 
						&& !isValidPortText(((TextView)view).getText().toString())) {
						Toast.makeText(getActivity(), R.string.PORT_INVALID,
								Toast.LENGTH_SHORT).show();
						
						return false;
				} else if (view instanceof TextView
						&& TextUtils.isEmpty(((TextView) view).getText().toString())) {
					Toast.makeText(getActivity(), 
							R.string.DH_Mandatory, Toast.LENGTH_SHORT).show();
					return false;
				} 
				
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		
		return true;
	}

	@Override
	public void onLeftButtonClicked(View view) {

		// Short-circuit order: save is only called after validation passes, and the dialog stays
		// open when either step returns false.
		if (validateSetting() && handler.save(this.populateModel(), mPosition)) {
			this.dismiss();
		}

	}

	@Override
	public void onRightButtonClicked(View view) {
		this.dismiss();
	}

	/**
	 * Lookups are scoped to each row view because every input row reuses the TVLabel and
	 * ETTextField ids; a lookup on the root view could not tell the rows apart.
	 */
	private class ViewHolder {

		TextView lProfileName;
		EditText profileName;

		TextView lAddress;
		EditText address;

		TextView lPort;
		EditText port;

		TextView lUsername;
		EditText username;

		TextView lPassword;
		EditText password;
		TextView mountPoint;
		Button fetchMountPointsBtn;
 
		public ViewHolder(View view) {

			View viewProfileName = view.findViewById(R.id.InputProfileName);
			lProfileName = (TextView) viewProfileName.findViewById(R.id.TVLabel);
			profileName = (EditText) viewProfileName.findViewById(R.id.ETTextField);

			View viewAddress = view.findViewById(R.id.InputAddress);
			lAddress = (TextView) viewAddress.findViewById(R.id.TVLabel);
			address = (EditText) viewAddress.findViewById(R.id.ETTextField);

			View viewPort = view.findViewById(R.id.InputPort);
			lPort = (TextView) viewPort.findViewById(R.id.TVLabel);
			port = (EditText) viewPort.findViewById(R.id.ETTextField);

			View viewUsername = view.findViewById(R.id.InputUsername);
			lUsername = (TextView) viewUsername.findViewById(R.id.TVLabel);
			username = (EditText) viewUsername.findViewById(R.id.ETTextField);

			View viewPassword = view.findViewById(R.id.InputPassword);
			lPassword = (TextView) viewPassword.findViewById(R.id.TVLabel);
			password = (EditText) viewPassword.findViewById(R.id.ETTextField);

			// Masks the password while it is typed.
			password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					View  viewMountPoint = view.findViewById(R.id.InputMountPoint);
					
			mountPoint = (TextView) viewMountPoint.findViewById(R.id.SelectedMountPoint);
		    fetchMountPointsBtn = (Button) viewMountPoint.findViewById(R.id.FetchMountPointsBtn);
		}
	}

	@Override
	public void onMountPointsAvailable(List<String> mountPoints) {

		// Preselects the first returned mount point. The list is stored even when null or empty,
		// which keeps the mount point click on the free-text picker.
		if (!EntityHelper.listIsNullOrEmpty(mountPoints)) {
			mHolder.mountPoint.setText(mountPoints.get(0));
		}

		this.mountPoints = mountPoints;
	}

	// text picker set mount point
	@Override
	public void onTextPicked(String text) {
		mHolder.mountPoint.setText(text);
	}

	// string list picker set mount point
	@Override
	public void onStringPicked(String string) {
		mHolder.mountPoint.setText(string);
	}
}
