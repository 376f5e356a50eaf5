/*
 * Binds ResourceStateInfo items into reusable list rows, filling the secondary line either with a
 * running state's elapsed time or last action (time mode) or with the stored last action date
 * (form mode). When the checkbox column is on, a row tap toggles the item's checked flag, clearing
 * the others in single-choice mode, and reports the selection to the action listener. Checking an
 * item whose resource has a PIN opens a password picker first. currentInfo carries that item to
 * onTextPicked, which either toggles it or shows an auto-closing error. sortByFavorites rebuilds
 * the contents in favorites order.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;

public class UserStateInfoListAdapter extends GenericEntityFilterAdapter<ResourceStateInfo, UserStateInfoListAdapter.ViewHolder> implements PickerDialogHandler.OnAdvancedTextPickedListener {

	/**
	 * Either VIEWMODE_TIME or VIEWMODE_FORM; any other value skips both sub-line branches in
	 * setLayoutForItem.
	 */
	private int mode;
	private IListActionListener actionListener;
	/**
	 * allowEdit starts true in the constructor; the other flags stay false until their setters are
	 * called.
	 */
	private boolean allowEdit, isSingleChoice, hasCheckBox, disablePinCodeCheck;
	/**
	 * Item waiting on PIN entry; set by showPinCodePicker and read back in onTextPicked.
	 */
	private ResourceStateInfo currentInfo;

	public static final int VIEWMODE_TIME = 0;
	public static final int VIEWMODE_FORM = 1;

	public UserStateInfoListAdapter(Context context, List<ResourceStateInfo> objects, int mode, boolean disablePinCodeCheck) {
		super(context, R.layout.value_list_item, objects, true);
		this.mode = mode;
		this.allowEdit = true;
		this.disablePinCodeCheck = disablePinCodeCheck;
	}

	public void setSingleChoice(boolean choice) {
		this.isSingleChoice = choice;
	}
	
	public void setAllowEdit(boolean allow) {
		this.allowEdit = allow;
	}
	
	public void setActionListener(IListActionListener listener) {
		this.actionListener = listener;
	}
	
	public void setHasCheckBox(boolean check) {
		this.hasCheckBox = check;
	}

	@Override
	protected void setLayoutForItem(int pos, ResourceStateInfo item, ViewHolder holder) {

		holder.pos = pos;

		if (item != null) {

			ViewHelpers.setTextViewHighlight(holder.main, item.getName(), getCurrentSearchTerms());

			// Setting default values
			holder.leftImage.setImageResource(R.drawable.ic_account_box_blue_24dp);
			// Rows are recycled, so every style is reset here; otherwise a row would keep the
			// background or text look of the item it showed before.
			holder.view.setBackgroundResource(R.drawable.selector_white);
			holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			holder.sub.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);

			if (hasCheckBox) {
				holder.rightImage.setVisibility(View.GONE);
				holder.actionContainer.setVisibility(View.VISIBLE);
				holder.check.setVisibility(View.VISIBLE);
				// The checkbox only mirrors item.isChecked(); taps go to the row listener, which
				// changes the state and redraws.
				holder.check.setClickable(false);
				// The listener reads this tag back from the clicked row to find its item, e.g. tag
				// 3 gives getItem(3).
				holder.check.setTag(pos);
				holder.check.setChecked(item.isChecked());
				if (item.isChecked()) {
					holder.view.setBackgroundResource(R.drawable.selector_chosen);
				} else
					holder.view.setBackgroundResource(R.drawable.selector_white);

				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ResourceStateInfo info = getItem(Integer
								.parseInt(String.valueOf(((CheckBox) v
										.findViewById(R.id.valueListCheckBox))
										.getTag())));

						// A PIN is only asked when checking, never when unchecking, and not at all
						// when disablePinCodeCheck is set; a null or empty PIN checks the item
						// directly.
						if (info.isChecked() || disablePinCodeCheck) {
							setCheckItemState(info);
						} else {
							if (info.getResource().getPinCode() == null || info.getResource().getPinCode().equals(""))
								setCheckItemState(info);
							else
								showPinCodePicker(info);
						}
					}
				});
			} else {
				if (allowEdit) {
					holder.rightImage.setVisibility(View.GONE);
					holder.actionContainer.setVisibility(View.GONE);
					holder.check.setVisibility(View.GONE);
					holder.rightImage.setImageResource(R.drawable.ic_chevron_right_blue_24dp);
				} else {
					holder.actionContainer.setVisibility(View.GONE);
					holder.rightImage.setVisibility(View.GONE);
					holder.check.setVisibility(View.GONE);
				}
			}

			if (mode == VIEWMODE_TIME) {
				// Time mode always uses the white background, overriding the chosen background set
				// above for checked items.
				holder.view.setBackgroundResource(R.drawable.selector_white);
				if (item.hasRunningState()) {

					// Model and description are both looked up by the current state's description
					// id, which also yields the recording type for the icon and background.
					StateModel model = StateMachineHandler.getInstance().getStateModelForStateDescriptionId(item.getCurrentState().getStateDescriptionId());
					int recType = model.getStateDescriptionById(item.getCurrentState().getStateDescriptionId()).getRecordingType();

					// take current time for elapsed time
					long nowCurrent = Controller.get().clock_getCurrentTimeMillis();

                    // Elapsed time is the clock's current millis minus the running state's begin
                    // time.
                    String duration = DateHelpers.getDurationStringFromMillis(nowCurrent - item.getCurrentState().getBeginTime(), 5, "d;h;m;s");

					holder.sub.setText(model.getStateDescriptionById(item.getCurrentState().getStateDescriptionId()).getName(((ActMoment)getContext())) + ": " +  duration);
					holder.sub.setTextAppearance(getContext(), R.style.myTextViewStyle);
					holder.sub.setCompoundDrawablesWithIntrinsicBounds(StateDescription.getIconWhiteForRecordingType(recType), 0, 0, 0);
					holder.sub.setCompoundDrawablePadding(5);
					holder.sub.setPadding(5, 5, 5, 5);
					holder.sub.setVisibility(View.VISIBLE);
					holder.sub.setBackgroundResource(StateDescription.getBackGroundColorRoundForRecordingType(recType));
				}
				else {
					// Restores the original background and padding captured in the ViewHolder,
					// since a recycled row may still carry running-state styling.
					holder.sub.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.sub.setBackground(holder.subBackground);
					holder.sub.setPadding(holder.subPadding[0], holder.subPadding[1], holder.subPadding[2], holder.subPadding[3]);
					if (item.hasStates()) {
						// Takes the begin time of the first entry in getResourceStates as the last
						// action.
						holder.sub.setText(ActMoment.getCustomString(getContext(), R.string.TIME4TEAMS_LASTACTION) + " " + DateHelpers.getDateTimeSimpleFromTime(item.getResourceStates().get(0).getBeginTime(), getContext()));
						holder.sub.setVisibility(View.VISIBLE);
					}
					else
						holder.sub.setVisibility(View.GONE);
				}
			}
			else if (mode == VIEWMODE_FORM) {
				// A last action date of zero means none, and the sub line is hidden.
				if (item.getLastActionDate() != 0) {
					holder.sub.setText(ActMoment.getCustomString(getContext(), R.string.TIME4TEAMS_LASTACTION) + " " + DateHelpers.getDateTimeSimpleFromTime(item.getLastActionDate(), getContext()));
					holder.sub.setVisibility(View.VISIBLE);
				} else {
					holder.sub.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected ViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	private void setCheckItemState(ResourceStateInfo info) {

		// Read before the single-choice loop, which would also clear info; e.g. tapping an already
		// checked item sets all items to false and then info to !true, so nothing stays checked.
		boolean isChecked = info.isChecked();
		if (isSingleChoice) {
			for (int i = 0; i < getCount(); i++) {
				getItem(i).setChecked(false);
			}
		}
		info.setChecked(!isChecked);

		notifyDataSetChanged();

		if (UserStateInfoListAdapter.this.actionListener != null) {
			// for normal dialog return elements checked
			if (isSingleChoice)
				actionListener.onListElementChosen(info.isChecked());
			else
				// For refresh context menu
				actionListener.onListElementChosen(hasSelected());
		}
	}

	private void showPinCodePicker(ResourceStateInfo info) {
		// Remembered for onTextPicked, because the picker answers through this adapter's listener
		// methods.
		currentInfo = info;
		PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(this);
		dialog.setInputMode(1);
		dialog.setPasswordField(true);
		dialog.setHeaderIcon(R.drawable.ic_key_blue_48dp);
		dialog.setHeaderText(info.getResource().getName());
		dialog.setTextLabel(ActMoment.getCustomString(getContext(), R.string.PINCODE));
		dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "pincodedialog");
	}

	@Override
	public void afterTextChanged(String text) {
	}

	@Override
	public void onTextPicked(String text) {
		// Any mismatch, including null text, leaves the item unchanged; redrawing restores the
		// row's checkbox and the error dialog names the resource.
		if (currentInfo == null || text == null || !currentInfo.getResource().getPinCode().equals(text)) {
			notifyDataSetChanged();
			GeneralDialogs.AutoCloseDialog autoCloseDialog = GeneralDialogs.AutoCloseDialog.newInstance(currentInfo.getResource().getName(), R.drawable.ic_key_blue_48dp, ActMoment.getCustomString(getContext(), R.string.PINCODE_WRONG), 0);
			autoCloseDialog.setBackGround(R.drawable.buttons_red);
			autoCloseDialog.setWhiteColor();
			autoCloseDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog_autoclose");
		} else
			setCheckItemState(currentInfo);
	}

	@Override
	public void onTextDismissed() {
		// Cancelling the picker leaves the item unchecked and only refreshes the rows.
		notifyDataSetChanged();
	}

	/**
	 * Stops at the first checked item; an empty adapter returns false.
	 */
	public boolean hasSelected() {
		for (int i = 0; i < getCount(); i++)
			if (getItem(i).isChecked())
				return true;
		return false;
	}

	/**
	 * Rebuilds contents in favorites order: for each favorite, the first info with the same
	 * resource id is added. Infos without a favorite are dropped. E.g. favs [B, A] and list [A, B,
	 * C] leave B, A.
	 */
	public void sortByFavorites(List<ResourceStateInfo> list, List<MyFavorite> favs) {
		this.clear();
		for (MyFavorite fav : favs) {
			for (ResourceStateInfo info : list) {
				if (info.getResource().getId().equals(fav.getId())) {
					this.add(info);
					break;
				}

			}
		}
		notifyDataSetChanged();

	}


	/**
	 * Caches a row's child views, found once when the row is created, so binding does no lookups.
	 */
	static class ViewHolder {

		int pos;
		LinearLayout view, actionContainer, bottom, header;
		TextView main, sub;
		ImageView leftImage, rightImage;
		CheckBox check;
		Drawable subBackground;
		int[] subPadding;

		public ViewHolder(View base) {
			this.view = (LinearLayout) base;
			this.main = (TextView) base.findViewById(R.id.valueListElementTextMain);
			this.sub = (TextView) base.findViewById(R.id.valueListElementTextSub);
			// Captured before any binding so time mode can put back the layout's own background
			// and padding.
			this.subBackground = sub.getBackground();
			this.subPadding = new int[] { sub.getPaddingLeft(), sub.getPaddingTop(), sub.getPaddingRight(), sub.getPaddingBottom() };
			this.leftImage = (ImageView) base.findViewById(R.id.valueImageType);
			this.rightImage = (ImageView) base.findViewById(R.id.listImageValue);
			this.header = (LinearLayout) base.findViewById(R.id.LLValueListItemHeader);
			this.bottom = (LinearLayout) base.findViewById(R.id.LLValueListBottom);
			this.actionContainer = (LinearLayout) base.findViewById(R.id.LLValueListItemRight);
			this.check = ((CheckBox) base.findViewById(R.id.valueListCheckBox));
			// Keeps the checkbox from taking focus so the row itself still receives clicks.
			check.setFocusable(false);
		}
	}
}
