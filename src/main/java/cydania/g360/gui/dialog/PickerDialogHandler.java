/*
 * Holds every picker as a nested fragment built on PickerDialog. PickerDialog lays out a header,
 * the subclass's createContent and two buttons, and sends OK through confirm to onOk. When onOk
 * returns true, confirm sets picked and closes the dialog; when it returns false, the dialog stays
 * open. onDismiss calls onNotPicked once if nothing was reported, which is how backing out reaches
 * the text, list, date-time, resource-type and audio pickers. Paths that close without OK (list
 * taps, the scan button, audio delete, NFC events, a geocoding result) set picked before
 * dismissing. Callers configure a fresh instance through its setters before showing it, and all
 * settings live only in fields.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.Signature;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.ISignatureListener;
import cydania.g360.listAdapters.ItemAdapter;
import cydania.g360.logic.GeoCoding;
import cydania.g360.logic.datahandler.MyFavoritesDataHandler;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.nfc.TextRecord;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The small pickers the screens open for one value: text, number, boolean, date, time, date and
 * time, list, address, phone, signature, audio, NFC tag, resource type and string list. Each
 * reports the picked value to its listener when the user confirms; backing out reports nothing,
 * except where a listener has its own dismiss callback.
 */
public class PickerDialogHandler {

	public interface OnTextPickedListener {
		void onTextPicked(String text);

		default void onTextDismissed() {
		}
	}

	/**
	 * Also told of every change of the text while the picker is open.
	 */
	public interface OnAdvancedTextPickedListener extends OnTextPickedListener {
		void afterTextChanged(String text);
	}

	public interface OnListElementsPickedListener {
		void OnListElementsPicked(List<Item> items);

		default void OnListDismissed() {
		}

		/**
		 * The free text of the alternative entry, instead of a list element.
		 */
		default void OnComboBoxFilled(String text) {
		}
	}

	public interface OnCheckedListener {
		void onChecked(boolean isChecked);
	}

	/**
	 * month counts January as 0, as Calendar does.
	 */
	public interface OnDatePickedListener {
		void onDatePicked(int day, int month, int year);
	}

	/**
	 * isIndustrial: minutes are hundredths of an hour.
	 */
	public interface OnTimePickedListener {
		void onTimePicked(int hour, int minute, int second, boolean isIndustrial);
	}

	public interface OnDateTimePickedListener {
		void onDateTimePicked(Date date);
	}

	public interface OnSignaturePickedListener {
		void onSignaturePicked(Signature sign);

		void onSignatureDrawn(Signature sign);
	}

	public interface OnAddressPickedListener {
		void onAddressPicked(ResourceAddress address);
	}

	public interface OnAddressManualPickedListener {
		void onAddressPicked(ResourceAddress address);
	}

	public interface PhonePickerActionListener {
		void onPhoneNumberPicked(String phoneNumber);
	}

	public interface ExternalInputDialogListener {
		/**
		 * The scan button: the barcode scanner (type 15) or the NFC reader (type 16).
		 */
		void onExternalInputClicked();

		void onAlternateTextClicked(String value);
	}

	public interface OnNFCPickedListener {
		void onNFCPicked(String iD, String dataContent);

		void onNFCWritten(String data, boolean success);

		void onNFCCleared(String data, boolean success);
	}

	public interface OnResourceTypePickedListener {
		void onResTypePicked(int res);
	}

	/**
	 * Header, optional label, content, optional additional view, and a back and an OK button. OK
	 * closes the dialog when onOk accepts the input.
	 */
	private abstract static class PickerDialog extends MomentDialogFragment {

		protected String headerText;
		protected int headerIcon = R.drawable.ic_check_circle_blue_48dp;
		protected String textLabel;
		protected View additionalView;
		/**
		 * Set before any close that has already reported, so that onDismiss skips onNotPicked. It
		 * is also set when a close happens without a result, which later callbacks such as
		 * geocoding check.
		 */
		protected boolean picked;

		public void setHeaderText(String headerText) {
			this.headerText = headerText;
		}

		public void setHeaderIcon(int headerIcon) {
			this.headerIcon = headerIcon;
		}

		public void setTextLabel(String textLabel) {
			this.textLabel = textLabel;
		}

		protected abstract View createContent(Context context);

		/**
		 * Reports the input to the listener; false keeps the dialog open.
		 */
		protected abstract boolean onOk();

		protected void onNotPicked() {
		}

		protected boolean hasOkButton() {
			return true;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Context context = getActivity();
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(context, headerText, headerIcon);
			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			if (!TextUtils.isEmpty(textLabel)) {
				TextView label = new TextView(context);
				label.setText(textLabel);
				content.addView(label);
			}
			// createContent runs on every onCreateView, so the subclasses' view fields always
			// point at the views currently shown.
			content.addView(createContent(context));
			if (additionalView != null) {
				// A caller-supplied view can still be attached to the layout of an earlier
				// onCreateView. A view may have only one parent, so it is detached first; adding
				// it while still attached would throw.
				if (additionalView.getParent() != null)
					((ViewGroup) additionalView.getParent()).removeView(additionalView);
				content.addView(additionalView);
			}
			// When hasOkButton is false, the right button gets a null text.
			LinearLayout buttons = ViewHelpers.createDialogButtons(context, getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp,
					hasOkButton() ? getCustomString(R.string.T_OK) : null, R.drawable.ic_check_circle_blue_48dp);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirm();
				}
			});
			return ViewHelpers.generateDialogLayout(context, header, buttons, content, !getShowsDialog());
		}

		/**
		 * onOk both checks the input and reports it. Closing with state loss allowed means this
		 * works even after the activity saved its state, for example from an asynchronous
		 * callback.
		 */
		protected void confirm() {
			if (onOk()) {
				picked = true;
				dismissAllowingStateLoss();
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Every path that closed after reporting has already set picked, so only a close
			// without a result gets past this test.
			if (!picked) {
				// reported once, even when the view goes away as well
				picked = true;
				onNotPicked();
			}
			super.onDismiss(dialog);
		}

		/**
		 * A picker opened on entering a form is not kept when its screen is left: it goes without
		 * reporting anything and is not restored.
		 */
		protected void removeIfOnExit(boolean removeOnExit) {
			// A configuration change such as rotation does not count as leaving the screen, so the
			// picker survives it. Setting picked keeps onNotPicked from firing on this silent
			// close.
			if (removeOnExit && getActivity() != null && !getActivity().isChangingConfigurations()) {
				picked = true;
				dismissAllowingStateLoss();
			}
		}

		protected void toast(String text) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------------------------------ text

	public static class TextPickerDialog extends PickerDialog {

		private OnTextPickedListener listener;
		private String text;
		private int inputMode;
		private boolean passwordField;
		/**
		 * Defaults to true, so an empty field is accepted and reported as "".
		 */
		private boolean allowEmptyResult = true;
		private boolean allowMultiLine;
		private int numLines;
		private boolean showAsBox;
		private int maxCharLength;
		private int minCharLength;
		private boolean autoIncrement;
		/**
		 * -1 means no rounding of decimal input.
		 */
		private int decimalPlaces = -1;
		/**
		 * These are boxed so that null can mean setMinMax was never called.
		 */
		private Double min;
		private Double max;
		private boolean constraintWarning;
		private String constraintText;
		private boolean removeOnExit;
		private String lastEntryText;
		private String lastEntryLabel;
		private long lastEntryDate;
		private String maxDiff;
		private List<Item> textBlocks;
		private EditText editText;

		public static TextPickerDialog newInstance(OnTextPickedListener listener) {
			TextPickerDialog dialog = new TextPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setText(String text) {
			this.text = text;
		}

		/**
		 * 0 text, 1 whole number, 2 decimal number, 4 e-mail address; other modes are plain text.
		 */
		public void setInputMode(int inputMode) {
			this.inputMode = inputMode;
		}

		public void setPasswordField(boolean passwordField) {
			this.passwordField = passwordField;
		}

		public void setAllowEmptyResult(boolean allowEmptyResult) {
			this.allowEmptyResult = allowEmptyResult;
		}

		public void setAllowMultiLine(boolean allowMultiLine) {
			this.allowMultiLine = allowMultiLine;
		}

		public void setNumLines(int numLines) {
			this.numLines = numLines;
		}

		public void setShowAsBox(boolean showAsBox) {
			this.showAsBox = showAsBox;
		}

		public void setMaxCharLength(int maxCharLength) {
			this.maxCharLength = maxCharLength;
		}

		public void setMinCharLength(int minCharLength) {
			this.minCharLength = minCharLength;
		}

		/**
		 * The text is offered increased by one.
		 */
		public void setAutoIncrement(boolean autoIncrement) {
			this.autoIncrement = autoIncrement;
		}

		public void setDecimalPlaces(int decimalPlaces) {
			this.decimalPlaces = decimalPlaces;
		}

		/**
		 * Numeric bounds of the input; both 0 means none.
		 */
		public void setMinMax(double min, double max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * With the warning on, a value outside the bounds is taken after a notice; otherwise it
		 * is refused.
		 */
		public void setConstraintWarning(boolean constraintWarning) {
			this.constraintWarning = constraintWarning;
		}

		public void setConstraintText(String constraintText) {
			this.constraintText = constraintText;
		}

		public void setRemoveOnExit(boolean removeOnExit) {
			this.removeOnExit = removeOnExit;
		}

		public String getLastEntryText() {
			return lastEntryText;
		}

		public void setLastEntryText(String lastEntryText) {
			this.lastEntryText = lastEntryText;
		}

		public void setLastEntryLabel(String lastEntryLabel) {
			this.lastEntryLabel = lastEntryLabel;
		}

		public void setLastEntryDate(long lastEntryDate) {
			this.lastEntryDate = lastEntryDate;
		}

		/**
		 * The largest difference to the last entry that is taken without a warning.
		 */
		public void setMaxDiff(String maxDiff) {
			this.maxDiff = maxDiff;
		}

		public void setTextBlocks(List<Item> textBlocks) {
			this.textBlocks = textBlocks;
		}

		public void setAdditionalView(View view) {
			additionalView = view;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			if (lastEntryText != null) {
				TextView last = new TextView(context);
				last.setText((lastEntryLabel != null ? lastEntryLabel : "") + " " + lastEntryText
						+ (lastEntryDate != 0 ? " (" + DateHelpers.getDateTimeSimpleFromTime(lastEntryDate, context) + ")" : ""));
				layout.addView(last);
			}
			editText = new EditText(context);
			int type;
			// Mode 1 is unsigned whole numbers, where the password flag only masks the digits.
			// Mode 2 is signed decimals and ignores the password flag. Mode 4 ignores both the
			// password and multi-line settings. Every other mode is sentence-capitalised text.
			switch (inputMode) {
				case 1:
					type = InputType.TYPE_CLASS_NUMBER;
					if (passwordField)
						type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
					break;
				case 2:
					type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
					break;
				case 4:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				default:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					if (passwordField)
						type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
					if (allowMultiLine || showAsBox || numLines > 1)
						type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}
			editText.setInputType(type);
			// A box or a field of more than one line shows at least three lines: numLines 5 gives
			// 5, and showAsBox with numLines 0 gives 3.
			if (showAsBox || numLines > 1)
				editText.setMinLines(Math.max(numLines, 3));
			String start = text;
			// Incrementing applies only to a non-empty starting text: "9" is offered as "10", and
			// "Z", which has no trailing digits, stays "Z".
			if (autoIncrement && !TextUtils.isEmpty(start))
				start = increment(start);
			editText.setText(start);
			// The cursor goes to the end of the text; when no text was set, start is null and
			// there is nothing to select.
			if (start != null)
				editText.setSelection(start.length());
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int st, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int st, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only listeners of the advanced type hear each edit; plain listeners get only
					// the final value on OK.
					if (listener instanceof OnAdvancedTextPickedListener)
						((OnAdvancedTextPickedListener) listener).afterTextChanged(s.toString());
				}
			});
			layout.addView(editText);
			if (textBlocks != null) {
				ListView list = new ListView(context);
				list.setAdapter(new ArrayAdapter<Item>(context, android.R.layout.simple_list_item_1, textBlocks));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The block's value is appended at the end of the text, wherever the
						// cursor is.
						editText.getText().append(textBlocks.get(position).getiValue());
					}
				});
				layout.addView(list);
			}
			return layout;
		}

		/**
		 * Increases the trailing digits by one and keeps their width: "A0099" becomes "A0100".
		 */
		private static String increment(String value) {
			// The index walks back over the trailing digits. If none are found, the value comes
			// back unchanged. BigDecimal handles runs of digits too long for a long, and a carry
			// may widen the number: "X999" becomes "X1000".
			int i = value.length();
			while (i > 0 && Character.isDigit(value.charAt(i - 1)))
				i--;
			if (i == value.length())
				return value;
			String digits = value.substring(i);
			String next = new BigDecimal(digits).add(BigDecimal.ONE).toPlainString();
			while (next.length() < digits.length())
				next = "0" + next;
			return value.substring(0, i) + next;
		}

		@Override
		protected boolean onOk() {
			String result = editText.getText().toString();
			// The empty case is decided before the length checks, so an allowed empty result
			// passes even when minCharLength is above zero.
			if (result.isEmpty()) {
				if (!allowEmptyResult)
					return false;
				listener.onTextPicked(result);
				return true;
			}
			// && binds tighter than ||, and maxCharLength 0 means no upper limit. With limits 3
			// and 10, a text of 11 characters shows the toast "3 - 10 ".
			if (maxCharLength > 0 && result.length() > maxCharLength || result.length() < minCharLength) {
				toast(minCharLength + " - " + (maxCharLength > 0 ? maxCharLength : "") + " ");
				return false;
			}
			if (inputMode == 1 || inputMode == 2) {
				double number;
				try {
					// A comma is accepted as the decimal separator for parsing. The reported text
					// keeps the comma unless the rounding below rewrites it.
					number = Double.parseDouble(result.replace(',', '.'));
				} catch (NumberFormatException e) {
					return false;
				}
				if (inputMode == 2 && decimalPlaces >= 0)
					result = new BigDecimal(result.replace(',', '.')).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).toPlainString();
				// Both bounds 0 means no check. A max of 0 means lower bound only: with min 5 and
				// max 0, an entry of 3 is outside. A non-zero max adds an upper bound.
				boolean outside = min != null && (min != 0 || max != 0) && (number < min || max != 0 && number > max);
				// Checked only when the value is within bounds. With a last entry of 100 and
				// maxDiff "10", an entry of 115 differs by 15, so it counts as outside. If the
				// last entry or maxDiff does not parse, the value is kept as inside.
				if (!outside && maxDiff != null && lastEntryText != null) {
					try {
						outside = Math.abs(number - Double.parseDouble(lastEntryText.replace(',', '.'))) > Double.parseDouble(maxDiff);
					} catch (NumberFormatException e) {
						// no comparable last entry
					}
				}
				if (outside) {
					// With the warning on, a value outside the bounds is accepted after the toast;
					// without it, the dialog stays open.
					toast(constraintText != null ? constraintText : min + " - " + max);
					if (!constraintWarning)
						return false;
				}
			}
			listener.onTextPicked(result);
			return true;
		}

		@Override
		protected void onNotPicked() {
			listener.onTextDismissed();
		}

		@Override
		public void onStop() {
			super.onStop();
			// Runs after super.onStop, when the activity's isChangingConfigurations tells a screen
			// exit from a rotation.
			removeIfOnExit(removeOnExit);
		}
	}

	// ------------------------------------------------------------------ number with plus and minus

	public static class PlusMinusPickerDialog extends PickerDialog {

		private OnTextPickedListener listener;
		private String text;
		private int type;
		private int numPickers;
		private int numComma;
		private String min;
		private String max;
		private boolean constraintWarning;
		private boolean allowSwitchToPMPicker;
		private EditText editText;

		public static PlusMinusPickerDialog newInstance(OnTextPickedListener listener) {
			PlusMinusPickerDialog dialog = new PlusMinusPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setText(String text) {
			this.text = text;
		}

		/**
		 * 2 allows negative values.
		 */
		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Number of digits, decimals included.
		 */
		public void setNumPickers(int numPickers) {
			this.numPickers = numPickers;
		}

		/**
		 * Number of decimals.
		 */
		public void setNumComma(int numComma) {
			this.numComma = numComma;
		}

		public void setMinMax(String min, String max) {
			this.min = min;
			this.max = max;
		}

		public void setConstraintWarning(boolean constraintWarning) {
			this.constraintWarning = constraintWarning;
		}

		/**
		 * The value may also be typed in.
		 */
		public void setAllowSwitchToPMPicker(boolean allowSwitchToPMPicker) {
			this.allowSwitchToPMPicker = allowSwitchToPMPicker;
		}

		public void setAddditionalView(View view) {
			additionalView = view;
		}

		/**
		 * Reads the field with a comma allowed as the separator and rounds it half-up to numComma
		 * places. An empty or unparsable field counts as zero: with numComma 2, "1,5" gives 1.50
		 * and "" gives 0.00.
		 */
		private BigDecimal current() {
			try {
				return new BigDecimal(editText.getText().toString().replace(',', '.')).setScale(numComma, BigDecimal.ROUND_HALF_UP);
			} catch (NumberFormatException e) {
				return BigDecimal.ZERO.setScale(numComma);
			}
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout row = new LinearLayout(context);
			Button minus = new Button(context);
			minus.setText("-");
			Button plus = new Button(context);
			plus.setText("+");
			editText = new EditText(context);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| (numComma > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
					| (type == 2 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
			// The field takes typing only when switching is allowed, negatives are allowed, or
			// there is no digit limit; otherwise it changes only through the buttons.
			editText.setFocusableInTouchMode(allowSwitchToPMPicker || type == 2 || numPickers == 0);
			editText.setText(text);
			// The raw text is set first so that current() can read it and write it back
			// normalised: "3" with numComma 1 becomes "3.0".
			editText.setText(current().toPlainString());
			// The step is one unit in the last decimal place: numComma 2 gives 0.01, and numComma
			// 0 gives 1.
			final BigDecimal step = BigDecimal.ONE.movePointLeft(numComma);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only plus carries a tag, so the tag decides whether to add or subtract.
					BigDecimal value = v.getTag() != null ? current().add(step) : current().subtract(step);
					if (type != 2 && value.signum() < 0)
						return;
					// The digit count covers decimals and ignores the sign. With numPickers 3 and
					// numComma 1, 99.9 (unscaled 999) is accepted, while 100.0 (unscaled 1000)
					// leaves the value unchanged.
					if (numPickers > 0 && value.abs().unscaledValue().toString().length() > numPickers)
						return;
					editText.setText(value.toPlainString());
				}
			};
			plus.setTag(Boolean.TRUE);
			plus.setOnClickListener(click);
			minus.setOnClickListener(click);
			row.addView(minus);
			row.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(plus);
			return row;
		}

		@Override
		protected boolean onOk() {
			BigDecimal value = current();
			// compareTo ignores scale, so a min of "5" equals 5.00, and a missing bound is
			// skipped.
			boolean outside = min != null && value.compareTo(new BigDecimal(min)) < 0
					|| max != null && value.compareTo(new BigDecimal(max)) > 0;
			if (outside) {
				toast((min != null ? min : "") + " - " + (max != null ? max : ""));
				if (!constraintWarning)
					return false;
			}
			// The value is always reported with numComma decimals, whatever was typed.
			listener.onTextPicked(value.toPlainString());
			return true;
		}
	}

	// ------------------------------------------------------------------ boolean

	public static class BooleanPickerDialog extends PickerDialog {

		private OnCheckedListener listener;
		private boolean checked;
		private String checkText;
		private CheckBox checkBox;

		public static BooleanPickerDialog newInstance(OnCheckedListener listener) {
			BooleanPickerDialog dialog = new BooleanPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setCheckText(String checkText) {
			this.checkText = checkText;
		}

		public void setAdditionalView(View view) {
			additionalView = view;
		}

		@Override
		protected View createContent(Context context) {
			checkBox = new CheckBox(context);
			checkBox.setText(checkText);
			checkBox.setChecked(checked);
			return checkBox;
		}

		@Override
		protected boolean onOk() {
			listener.onChecked(checkBox.isChecked());
			return true;
		}
	}

	// ------------------------------------------------------------------ date

	public static class DatePickerDialog extends PickerDialog {

		private OnDatePickedListener listener;
		private long actDate;
		private boolean allowFuture = true;
		private boolean allowPast = true;
		private DatePicker picker;

		public static DatePickerDialog newInstance(OnDatePickedListener listener) {
			DatePickerDialog dialog = new DatePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setActDate(long actDate) {
			this.actDate = actDate;
		}

		public void setAllowFuture(boolean allowFuture) {
			this.allowFuture = allowFuture;
		}

		public void setAllowPast(boolean allowPast) {
			this.allowPast = allowPast;
		}

		@Override
		protected View createContent(Context context) {
			picker = new DatePicker(context);
			Calendar cal = Calendar.getInstance();
			// An unset date of 0 opens the picker on the Controller clock's current day.
			cal.setTimeInMillis(actDate != 0 ? actDate : Controller.get().clock_getCurrentTimeMillis());
			picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// Both limits are relative to today on the Controller clock: no future allows dates up
			// to the end of today, and no past allows dates from the start of today.
			if (!allowFuture)
				picker.setMaxDate(DateHelpers.getDayEndDate(Controller.get().clock_getCurrentTimeMillis()));
			if (!allowPast)
				picker.setMinDate(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()));
			return picker;
		}

		@Override
		protected boolean onOk() {
			listener.onDatePicked(picker.getDayOfMonth(), picker.getMonth(), picker.getYear());
			return true;
		}
	}

	// ------------------------------------------------------------------ time and duration

	public static class TimePickerDialog extends PickerDialog {

		private OnTimePickedListener listener;
		private int hour;
		private int minute;
		private int second;
		/**
		 * Both parts are shown by default; hiding one hides its minus button, field and plus
		 * button.
		 */
		private boolean hasHours = true;
		private boolean hasMinutes = true;
		private boolean industrial;
		private boolean allowSwitchIndustrial;
		private boolean allowManual;
		private boolean convertToMinutes;
		private int intervalMin = 1;
		private int maxHours;
		private int maxDurationMinutes;
		private EditText hourText;
		private EditText minuteText;
		private CheckBox industrialBox;

		public static TimePickerDialog newInstance(OnTimePickedListener listener) {
			TimePickerDialog dialog = new TimePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setTime(int hour, int minute, int second) {
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		public void setHasHours(boolean hasHours) {
			this.hasHours = hasHours;
		}

		public void setHasMinutes(boolean hasMinutes) {
			this.hasMinutes = hasMinutes;
		}

		/**
		 * Minutes are entered as hundredths of an hour.
		 */
		public void setIndustrial(boolean industrial) {
			this.industrial = industrial;
		}

		public void setAllowSwitchIndustrial(boolean allowSwitchIndustrial) {
			this.allowSwitchIndustrial = allowSwitchIndustrial;
		}

		/**
		 * The fields may be typed in; otherwise they change only by the interval buttons.
		 */
		public void setAllowManual(boolean allowManual) {
			this.allowManual = allowManual;
		}

		/**
		 * Hours are reported as minutes: 1:30 is reported as 0 hours and 90 minutes.
		 */
		public void setConvertToMinutes(boolean convertToMinutes) {
			this.convertToMinutes = convertToMinutes;
		}

		public void setIntervalMin(int intervalMin) {
			this.intervalMin = intervalMin > 0 ? intervalMin : 1;
		}

		public void setMaxHours(int maxHours) {
			this.maxHours = maxHours;
		}

		public void setMaxDurationMinutes(int maxDurationMinutes) {
			this.maxDurationMinutes = maxDurationMinutes;
		}

		public void setAddditionalView(View view) {
			additionalView = view;
		}

		private static int read(EditText text) {
			try {
				return Integer.parseInt(text.getText().toString());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Adds minus, field and plus to the row in that order; createContent depends on that order
		 * for its child indices. Minus stops at 0, and plus has no upper limit here, so onOk
		 * checks the range.
		 */
		private EditText field(Context context, int value, final int step, LinearLayout row) {
			final EditText text = new EditText(context);
			text.setInputType(InputType.TYPE_CLASS_NUMBER);
			text.setFocusableInTouchMode(allowManual);
			text.setText(String.valueOf(value));
			Button minus = new Button(context);
			minus.setText("-");
			Button plus = new Button(context);
			plus.setText("+");
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					text.setText(String.valueOf(Math.max(0, read(text) - step)));
				}
			});
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					text.setText(String.valueOf(read(text) + step));
				}
			});
			row.addView(minus);
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(plus);
			return text;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout row = new LinearLayout(context);
			hourText = field(context, hour, 1, row);
			// In industrial mode the minutes are shown as hundredths of an hour, with integer
			// division: 45 becomes 75, and 20 becomes 33.
			minuteText = field(context, industrial ? minute * 100 / 60 : minute, intervalMin, row);
			// Children 0 to 2 are the hour controls and children 3 to 5 the minute controls, as
			// field added them.
			for (int i = 0; i < 3; i++) {
				row.getChildAt(i).setVisibility(hasHours ? View.VISIBLE : View.GONE);
				row.getChildAt(i + 3).setVisibility(hasMinutes ? View.VISIBLE : View.GONE);
			}
			layout.addView(row);
			industrialBox = new CheckBox(context);
			industrialBox.setText(getCustomString(R.string.TIME_INDUSTRIAL));
			industrialBox.setChecked(industrial);
			industrialBox.setVisibility(allowSwitchIndustrial ? View.VISIBLE : View.GONE);
			layout.addView(industrialBox);
			return layout;
		}

		@Override
		protected boolean onOk() {
			int h = read(hourText);
			int m = read(minuteText);
			boolean isIndustrial = industrialBox.isChecked();
			// Refuses a minute field of 60 or more (100 in industrial mode). Hours above 23 are
			// refused when maxHours is unset, and hours above maxHours when it is set, so maxHours
			// 48 allows 30.
			if (m >= (isIndustrial ? 100 : 60) || h > 23 && maxHours == 0 || maxHours > 0 && h > maxHours)
				return false;
			// The total in real minutes: industrial 1 h 75 is 60 + 45 = 105.
			int minutes = h * 60 + (isIndustrial ? m * 60 / 100 : m);
			// A maxDurationMinutes of 0 means no duration limit.
			if (maxDurationMinutes > 0 && minutes > maxDurationMinutes)
				return false;
			// Conversion applies only to normal minutes: 2:15 is reported as (0, 135). Industrial
			// input is reported as hours and hundredths. The seconds from setTime pass through
			// unchanged.
			if (convertToMinutes && !isIndustrial)
				listener.onTimePicked(0, minutes, second, false);
			else
				listener.onTimePicked(h, m, second, isIndustrial);
			return true;
		}
	}

	// ------------------------------------------------------------------ date and time

	public static class DateTimePickerDialog extends PickerDialog {

		private OnDateTimePickedListener listener;
		private Date date;
		private Date minDate;
		private Date maxDate;
		private boolean datePickerOnly;
		private boolean allowEmptyValue;
		private boolean hideDayControl;
		private int intervalMin = 1;
		private DatePicker datePicker;
		private TimePicker timePicker;

		public static DateTimePickerDialog newInstance(OnDateTimePickedListener listener) {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public void setMinDate(Date minDate) {
			this.minDate = minDate;
		}

		public void setMaxDate(Date maxDate) {
			this.maxDate = maxDate;
		}

		/**
		 * Only the date is picked; hideDay leaves out the day, so the first of the month is
		 * reported.
		 */
		public void setDatePickerOnly(boolean datePickerOnly, boolean hideDay) {
			this.datePickerOnly = datePickerOnly;
			this.hideDayControl = hideDay;
		}

		public void setHideDayControl(boolean hideDayControl) {
			this.hideDayControl = hideDayControl;
		}

		/**
		 * The back button reports a null date instead of nothing.
		 */
		public void setAllowEmptyValue(boolean allowEmptyValue) {
			this.allowEmptyValue = allowEmptyValue;
		}

		public void setIntervalMin(int intervalMin) {
			this.intervalMin = intervalMin > 0 ? intervalMin : 1;
		}

		public void setAddditionalView(View view) {
			additionalView = view;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			Calendar cal = Calendar.getInstance();
			// A null date opens the pickers on the Controller clock's current time.
			cal.setTime(date != null ? date : new Date(Controller.get().clock_getCurrentTimeMillis()));
			datePicker = new DatePicker(context);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			if (minDate != null)
				datePicker.setMinDate(minDate.getTime());
			if (maxDate != null)
				datePicker.setMaxDate(maxDate.getTime());
			layout.addView(datePicker);
			timePicker = new TimePicker(context);
			timePicker.setIs24HourView(true);
			timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(cal.get(Calendar.MINUTE));
			// The time picker is always created but shown only when the time is asked for; onOk
			// reads it only then.
			if (!datePickerOnly)
				layout.addView(timePicker);
			// calendar and clock together are taller than the dialog: they scroll
			ScrollView scroll = new ScrollView(context);
			scroll.addView(layout);
			return scroll;
		}

		@Override
		protected boolean onOk() {
			Calendar cal = Calendar.getInstance();
			// clear() zeroes every field that set() does not fill, so seconds and milliseconds are
			// 0, and a date-only result falls at midnight.
			cal.clear();
			if (datePickerOnly)
				cal.set(datePicker.getYear(), datePicker.getMonth(), hideDayControl ? 1 : datePicker.getDayOfMonth());
			else
				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(),
						timePicker.getMinute() / intervalMin * intervalMin);
			// A date outside the bounds keeps the dialog open without a notice.
			if (minDate != null && cal.getTime().before(minDate) || maxDate != null && cal.getTime().after(maxDate))
				return false;
			listener.onDateTimePicked(cal.getTime());
			return true;
		}

		@Override
		protected void onNotPicked() {
			// Any close without OK, back button included, reports null only when empty values are
			// allowed; otherwise nothing is reported.
			if (allowEmptyValue)
				listener.onDateTimePicked(null);
		}
	}

	// ------------------------------------------------------------------ list

	/**
	 * Rows come from ItemAdapter: a tap selects an element (in single mode it replaces the
	 * selection), elements with a hidden number or text are edited in place, and OK reports the
	 * selected elements. Unless disabled, a bar switches between all elements and the item
	 * favorites.
	 */
	public static class ItemListPickerDialog extends PickerDialog implements IListActionListener,
			MyFavoritesDataHandler.OnFavoriteMenuClickListener {

		private OnListElementsPickedListener listener;
		private List<Item> items = new ArrayList<Item>();
		private boolean multi;
		private boolean hasSearch;
		private boolean multiLinePickerMode;
		private boolean hasAlternativeEntry;
		private String alternativeText;
		private String alternativeLabel;
		private boolean removeOnExit;
		private boolean preventSort;
		private boolean quickSelect;
		private boolean disableFavorites;
		private boolean getAllItems;
		private int itemImage;
		/**
		 * -1 leaves each element's own compare mode in place.
		 */
		private int compareMode = -1;
		private ListView list;
		private ItemAdapter adapter;
		private EditText alternative;

		public static ItemListPickerDialog newInstance(OnListElementsPickedListener listener) {
			ItemListPickerDialog dialog = new ItemListPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setItems(List<Item> items) {
			this.items = items != null ? items : new ArrayList<Item>();
		}

		/**
		 * Each string becomes an element whose name and key are the string.
		 */
		public void setItemStrings(List<String> strings) {
			items = new ArrayList<Item>();
			for (String string : strings)
				items.add(new Item(string, string));
		}

		public void setMulti(boolean multi) {
			this.multi = multi;
		}

		public void setHasSearch(boolean hasSearch) {
			this.hasSearch = hasSearch;
		}

		/**
		 * Long entries wrap instead of being cut.
		 */
		public void setMultiLinePickerMode(boolean multiLinePickerMode) {
			this.multiLinePickerMode = multiLinePickerMode;
		}

		/**
		 * A free text may be entered instead of picking an element.
		 */
		public void sethasAlternativeEntry(boolean hasAlternativeEntry) {
			this.hasAlternativeEntry = hasAlternativeEntry;
		}

		public void setAlternativeText(String alternativeText) {
			this.alternativeText = alternativeText;
		}

		public void setAlternativeLabel(String alternativeLabel) {
			this.alternativeLabel = alternativeLabel;
		}

		public void setRemoveOnExit(boolean removeOnExit) {
			this.removeOnExit = removeOnExit;
		}

		/**
		 * The elements are shown in the order given instead of sorted.
		 */
		public void setPreventSort(boolean preventSort) {
			this.preventSort = preventSort;
		}

		/**
		 * One tap on an element picks it and closes the picker; there is no OK button.
		 */
		public void setQuickSelect(boolean quickSelect) {
			this.quickSelect = quickSelect;
		}

		public void setDisableFavorites(boolean disableFavorites) {
			this.disableFavorites = disableFavorites;
		}

		/**
		 * The icon of every row; 0 keeps the adapter's default.
		 */
		public void setItemImage(int itemImage) {
			this.itemImage = itemImage;
		}

		/**
		 * An Item compare mode given to every element before sorting; unset, the elements keep
		 * their own.
		 */
		public void setCompareMode(int compareMode) {
			this.compareMode = compareMode;
		}

		/**
		 * OK reports every element with its selection state, not only the selected ones.
		 */
		public void setGetAllItems(boolean getAllItems) {
			this.getAllItems = getAllItems;
		}

		private void showItems(List<Item> shown) {
			// Each call builds a new adapter with this dialog as its action listener; the override
			// limits the main text to one line unless multi-line mode is on.
			adapter = new ItemAdapter(getActivity(), shown, multi, this) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(R.id.valueListElementTextMain)).setSingleLine(!multiLinePickerMode);
					return view;
				}
			};
			adapter.setItemImage(itemImage);
			list.setAdapter(adapter);
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Collections.sort works on the caller's own list from setItems, so that list is left
			// in the sorted order.
			if (!preventSort) {
				if (compareMode >= 0)
					for (Item item : items)
						item.setCompareMode(compareMode);
				Collections.sort(items);
			}
			if (!disableFavorites)
				((MomentApp) getActivity().getApplication()).getFavoriteHandler().addFavoriteButtons(layout, context, this, MyFavorite.TYPE_ITEM);
			if (hasSearch) {
				EditText search = new EditText(context);
				search.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The filter applies to whichever adapter is current, since showItems
						// replaces the field.
						adapter.getFilter().filter(s);
					}
				});
				layout.addView(search);
			}
			list = new ListView(context);
			layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			// The adapter gets a copy, but the copy holds the same Item objects as items, which is
			// the list onOk scans for isSelected.
			showItems(new ArrayList<Item>(items));
			if (hasAlternativeEntry) {
				alternative = new EditText(context);
				alternative.setHint(alternativeLabel);
				alternative.setText(alternativeText);
				layout.addView(alternative);
			}
			return layout;
		}

		@Override
		public void onListElementChosen(boolean showFeatures) {
			// With quickSelect, a choice that signals showFeatures goes straight through confirm
			// to onOk.
			if (quickSelect && showFeatures)
				confirm();
		}

		@Override
		public void onShowAllClicked() {
			((MomentApp) getActivity().getApplication()).getFavoriteHandler().setAllViewActive(this);
			showItems(new ArrayList<Item>(items));
		}

		@Override
		public void onShowFavoriteClicked() {
			((MomentApp) getActivity().getApplication()).getFavoriteHandler().setFavoriteViewActive(this);
			// The favourites view starts the new adapter with an empty list, then hands
			// sortByFavorites the full items together with the stored item favourites.
			showItems(new ArrayList<Item>());
			adapter.sortByFavorites(items, ((MomentApp) getActivity().getApplication()).getFavoriteHandler().getFavoritesByType(MyFavorite.TYPE_ITEM));
		}

		@Override
		protected boolean hasOkButton() {
			return !quickSelect;
		}

		@Override
		protected boolean onOk() {
			// Non-empty alternative text wins: it is reported in place of the selection, and the
			// list is not reported.
			if (alternative != null && alternative.getText().length() > 0) {
				listener.OnComboBoxFilled(alternative.getText().toString());
				return true;
			}
			List<Item> picked = new ArrayList<Item>();
			// Reads all of items, in their current order, not only the rows a search filter still
			// shows.
			for (Item item : items)
				if (getAllItems || item.isSelected())
					picked.add(item);
			listener.OnListElementsPicked(picked);
			return true;
		}

		@Override
		protected void onNotPicked() {
			listener.OnListDismissed();
		}

		@Override
		public void onStop() {
			super.onStop();
			removeIfOnExit(removeOnExit);
		}
	}

	/**
	 * One tap on a string picks it.
	 */
	public static class StringListPickerDialog extends PickerDialog {

		public interface StringPicker {
			void onStringPicked(String string);
		}

		private StringPicker listener;
		private List<String> strings;

		public static StringListPickerDialog newInstance(StringPicker listener, List<String> strings) {
			StringListPickerDialog dialog = new StringListPickerDialog();
			dialog.listener = listener;
			dialog.strings = strings;
			return dialog;
		}

		@Override
		protected boolean hasOkButton() {
			return false;
		}

		@Override
		protected View createContent(Context context) {
			ListView list = new ListView(context);
			list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, strings));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The listener is told first; picked is set before closing so that onDismiss
					// does not report a back-out.
					listener.onStringPicked(strings.get(position));
					picked = true;
					dismissAllowingStateLoss();
				}
			});
			return list;
		}

		@Override
		protected boolean onOk() {
			// A string is picked only by tapping it, so OK never closes this dialog.
			return false;
		}
	}

	/**
	 * Picks one of the resource types added with addResType, by its name.
	 */
	public static class ResourceTypePickerDialog extends PickerDialog {

		private OnResourceTypePickedListener listener;
		private final List<Integer> types = new ArrayList<Integer>();

		public static ResourceTypePickerDialog newInstance(OnResourceTypePickedListener listener) {
			ResourceTypePickerDialog dialog = new ResourceTypePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void addResType(int type) {
			types.add(type);
		}

		@Override
		protected boolean hasOkButton() {
			return false;
		}

		@Override
		protected View createContent(Context context) {
			List<String> names = new ArrayList<String>();
			// The names keep the order of types, so a tapped row position indexes its type.
			for (int type : types)
				names.add(ResourceDescription.getNameByType(context, type, null));
			ListView list = new ListView(context);
			list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					listener.onResTypePicked(types.get(position));
					picked = true;
					dismissAllowingStateLoss();
				}
			});
			return list;
		}

		@Override
		protected boolean onOk() {
			return false;
		}

		/**
		 * -1: no type was picked.
		 */
		@Override
		protected void onNotPicked() {
			listener.onResTypePicked(-1);
		}
	}

	// ------------------------------------------------------------------ scanned or typed input

	public static class ExternalInputDialog extends PickerDialog {

		private ExternalInputDialogListener listener;
		private int type;
		private int inputMode;
		private String text;
		private EditText editText;

		public static ExternalInputDialog newInstance(ExternalInputDialogListener listener) {
			ExternalInputDialog dialog = new ExternalInputDialog();
			dialog.listener = listener;
			return dialog;
		}

		/**
		 * 15 barcode, 16 NFC tag.
		 */
		public void setType(int type) {
			this.type = type;
		}

		/**
		 * 0 text, 1 digits.
		 */
		public void setInputMode(int inputMode) {
			this.inputMode = inputMode;
		}

		public void setText(String text) {
			this.text = text;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			Button scan = new Button(context);
			// The tag icon is used only for type ValueDescription.NFC; every other type gets the
			// barcode icon.
			scan.setCompoundDrawablesWithIntrinsicBounds(type == ValueDescription.NFC ? R.drawable.ic_tag_text_outline_blue_24dp
					: R.drawable.ic_barcode_scan_white_48dp, 0, 0, 0);
			scan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker closes before the listener starts the scan, and picked keeps that
					// close from counting as a back-out.
					picked = true;
					dismissAllowingStateLoss();
					listener.onExternalInputClicked();
				}
			});
			layout.addView(scan);
			editText = new EditText(context);
			editText.setInputType(inputMode == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
			editText.setText(text);
			layout.addView(editText);
			return layout;
		}

		@Override
		protected boolean onOk() {
			// Any text, even an empty one, is reported as typed.
			listener.onAlternateTextClicked(editText.getText().toString());
			return true;
		}
	}

	// ------------------------------------------------------------------ phone

	/**
	 * With separate fields the area code and the number are reported as "code;number".
	 */
	public static class PhonePickerDialog extends PickerDialog {

		private PhonePickerActionListener listener;
		private String number;
		private boolean showSeperateFields;
		private boolean allowEmptyResult = true;
		private boolean closeOnKeybordDone;
		private EditText first;
		private EditText second;

		public static PhonePickerDialog newInstance(PhonePickerActionListener listener) {
			PhonePickerDialog dialog = new PhonePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public void setShowSeperateFields(boolean showSeperateFields) {
			this.showSeperateFields = showSeperateFields;
		}

		public void setAllowEmptyResult(boolean allowEmptyResult) {
			this.allowEmptyResult = allowEmptyResult;
		}

		public void setCloseOnKeybordDone(boolean closeOnKeybordDone) {
			this.closeOnKeybordDone = closeOnKeybordDone;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout row = new LinearLayout(context);
			first = new EditText(context);
			first.setInputType(InputType.TYPE_CLASS_PHONE);
			second = new EditText(context);
			second.setInputType(InputType.TYPE_CLASS_PHONE);
			String n = number != null ? number : "";
			if (showSeperateFields) {
				// "030;12345" splits into "030" and "12345". Without a semicolon, the whole text
				// goes into the number field and the area code stays empty.
				int split = n.indexOf(';');
				first.setText(split >= 0 ? n.substring(0, split) : "");
				second.setText(split >= 0 ? n.substring(split + 1) : n);
				row.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				row.addView(second, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
			} else {
				// With one field the semicolon is dropped: "030;12345" is shown as "03012345".
				first.setText(n.replace(";", ""));
				row.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			TextView.OnEditorActionListener done = new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
					// Returning false for other actions, or when closing on Done is off, leaves
					// the keyboard's default handling in place.
					if (closeOnKeybordDone && actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
						confirm();
						return true;
					}
					return false;
				}
			};
			first.setOnEditorActionListener(done);
			second.setOnEditorActionListener(done);
			return row;
		}

		@Override
		protected boolean onOk() {
			String result = showSeperateFields ? first.getText() + ";" + second.getText() : first.getText().toString();
			// With two empty fields the result is ";", which counts as empty here.
			if (!allowEmptyResult && (result.isEmpty() || result.equals(";")))
				return false;
			listener.onPhoneNumberPicked(result);
			return true;
		}
	}

	// ------------------------------------------------------------------ address

	private abstract static class AddressDialog extends PickerDialog {

		protected ResourceAddress address;
		private EditText street;
		private EditText house;
		private EditText postal;
		private EditText city;
		private EditText country;

		private EditText field(Context context, LinearLayout layout, String hint, String value) {
			EditText text = new EditText(context);
			text.setHint(hint);
			text.setText(value);
			layout.addView(text);
			return text;
		}

		@Override
		protected View createContent(Context context) {
			// A given address object is edited in place: readAddress writes the fields back into
			// the same instance that the caller passed.
			if (address == null)
				address = new ResourceAddress();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			street = field(context, layout, getCustomString(R.string.ADDRESS_STREET), address.getStreet());
			house = field(context, layout, getCustomString(R.string.ADDRESS_HOUSENUMBER), address.getHouse_number());
			postal = field(context, layout, getCustomString(R.string.ADDRESS_POSTALCODE), address.getPostal_code());
			city = field(context, layout, getCustomString(R.string.ADDRESS_CITY), address.getCity());
			country = field(context, layout, getCustomString(R.string.ADDRESS_COUNTRY), address.getCountry());
			return layout;
		}

		/**
		 * Needs the fields that createContent created, and copies each field's text, "" included,
		 * into the address.
		 */
		protected ResourceAddress readAddress() {
			address.setStreet(street.getText().toString());
			address.setHouse_number(house.getText().toString());
			address.setPostal_code(postal.getText().toString());
			address.setCity(city.getText().toString());
			address.setCountry(country.getText().toString());
			return address;
		}
	}

	public static class AddressManualPickerDialog extends AddressDialog {

		private OnAddressManualPickedListener listener;

		public static AddressManualPickerDialog getInstance(ResourceAddress address, OnAddressManualPickedListener listener) {
			AddressManualPickerDialog dialog = new AddressManualPickerDialog();
			dialog.address = address;
			dialog.listener = listener;
			return dialog;
		}

		@Override
		protected boolean onOk() {
			listener.onAddressPicked(readAddress());
			return true;
		}
	}

	/**
	 * With geocoding the typed address is looked up and its position set before it is reported;
	 * when the position is needed, an address that is not found is not taken.
	 */
	public static class AddressPickerDialog extends AddressDialog {

		private OnAddressPickedListener listener;
		private boolean doGeoCoding;
		private boolean needLatLong;
		private int accuracyLevel;

		public static AddressPickerDialog newInstance(OnAddressPickedListener listener) {
			AddressPickerDialog dialog = new AddressPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setDoGeoCoding(boolean doGeoCoding) {
			this.doGeoCoding = doGeoCoding;
		}

		public void setNeedLatLong(boolean needLatLong) {
			this.needLatLong = needLatLong;
		}

		/**
		 * 1 and above: the street must be given.
		 */
		public void setAccuracyLevel(int accuracyLevel) {
			this.accuracyLevel = accuracyLevel;
		}

		@Override
		protected boolean onOk() {
			final ResourceAddress picked = readAddress();
			// With accuracy 1 or higher, an empty street keeps the dialog open without a notice.
			if (accuracyLevel >= 1 && TextUtils.isEmpty(picked.getStreet()))
				return false;
			if (!doGeoCoding) {
				listener.onAddressPicked(picked);
				return true;
			}
			// The lookup is asynchronous, so the dialog stays open until the handler receives the
			// result.
			GeoCoding coding = new GeoCoding(GeoCoding.MODE_POSITION, picked.getMainAdressString());
			coding.setContext(getActivity(), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Once a result has been reported or the dialog has closed (onDismiss sets
					// picked on a back-out), late results are dropped.
					if (AddressPickerDialog.this.picked)
						return;
					// Only a message with what 46 supplies MAPLAT and MAPLONG. Any other result
					// reports the address without a position, unless a position is required, in
					// which case the dialog stays open after the toast.
					if (msg.what == 46) {
						picked.setLatitude((float) msg.getData().getDouble("MAPLAT"));
						picked.setLongitude((float) msg.getData().getDouble("MAPLONG"));
					} else if (needLatLong) {
						if (getActivity() != null)
							toast(getCustomString(R.string.T_addressNotFound));
						return;
					}
					listener.onAddressPicked(picked);
					AddressPickerDialog.this.picked = true;
					dismissAllowingStateLoss();
				}
			});
			coding.execute(new Location[0]);
			// Returning false keeps the dialog open for the handler; every OK press starts another
			// lookup.
			return false;
		}
	}

	// ------------------------------------------------------------------ signature

	public static class SignaturePickerDialog extends PickerDialog implements ISignatureListener {

		private OnSignaturePickedListener listener;
		private String signatureName;
		private String signatureText;
		private int nameMode;
		private Signature signature;
		private EditText name;
		private boolean drawn;

		public static SignaturePickerDialog newInstance(OnSignaturePickedListener listener) {
			SignaturePickerDialog dialog = new SignaturePickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setSignatureName(String signatureName) {
			this.signatureName = signatureName;
		}

		public void setSignatureText(String signatureText) {
			this.signatureText = signatureText;
		}

		/**
		 * Non-zero: the signer's name is asked for and must be given.
		 */
		public void setNameMode(int nameMode) {
			this.nameMode = nameMode;
		}

		@Override
		protected View createContent(Context context) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			if (nameMode != 0) {
				name = new EditText(context);
				name.setText(signatureName);
				layout.addView(name);
			}
			// The pad is 90% of the screen width wide and half that high: on a 1080 px screen, 972
			// × 486.
			int width = context.getResources().getDisplayMetrics().widthPixels * 9 / 10;
			signature = new Signature(context, signatureText, signatureName, null, width, width / 2);
			signature.setSignatureListener(this);
			signature.initSignature();
			layout.addView(signature, new LinearLayout.LayoutParams(width, width / 2));
			return layout;
		}

		@Override
		public void onSignatureDrawn() {
			// The Signature calls this once strokes are drawn; OK is refused until it has
			// happened.
			drawn = true;
			listener.onSignatureDrawn(signature);
		}

		@Override
		protected boolean onOk() {
			if (!drawn)
				return false;
			if (name != null) {
				// When a name is asked for, an empty name refuses OK; otherwise it becomes the
				// signer.
				if (name.getText().length() == 0)
					return false;
				signature.setSigner(name.getText().toString());
			}
			listener.onSignaturePicked(signature);
			return true;
		}
	}

	// ------------------------------------------------------------------ audio

	/**
	 * Records into mFileName (a new cache file when none is set), plays it back, and deletes it.
	 */
	public static class AudioPickerDialog extends PickerDialog {

		public interface Listener {
			void onAudioRecorded(String filename);

			void onAudioDeleted(String filename);
		}

		private Listener listener;
		private String mFileName;
		private boolean deleteEnabled;
		private MediaRecorder recorder;
		private MediaPlayer player;
		/**
		 * True once a recorder stopped without throwing, meaning the file holds a recording.
		 */
		private boolean recorded;

		public static AudioPickerDialog newInstance(Listener listener) {
			AudioPickerDialog dialog = new AudioPickerDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setmFileName(String mFileName) {
			this.mFileName = mFileName;
		}

		public void setDeleteEnabled(boolean deleteEnabled) {
			this.deleteEnabled = deleteEnabled;
		}

		/**
		 * Releases the recorder and the player alike, so every button can call it before it starts
		 * something new.
		 */
		private void stop() {
			if (recorder != null) {
				try {
					recorder.stop();
					recorded = true;
				} catch (RuntimeException e) {
					// nothing was captured
				}
				recorder.release();
				recorder = null;
			}
			if (player != null) {
				player.release();
				player = null;
			}
		}

		@Override
		protected View createContent(final Context context) {
			if (mFileName == null)
				mFileName = new File(context.getCacheDir(), "audio_" + System.currentTimeMillis() + ".3gp").getAbsolutePath();
			LinearLayout layout = new LinearLayout(context);
			final Button record = new Button(context);
			record.setText("\u25CF");
			record.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The record button toggles: a tap during recording stops it.
					if (recorder != null) {
						stop();
						return;
					}
					stop();
					try {
						recorder = new MediaRecorder();
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						recorder.setOutputFile(mFileName);
						recorder.prepare();
						recorder.start();
					} catch (Exception e) {
						// A recorder that failed during setup is released, so no half-configured
						// instance stays in the field.
						if (recorder != null)
							recorder.release();
						recorder = null;
						toast(e.toString());
					}
				}
			});
			Button play = new Button(context);
			play.setText("\u25B6");
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Playing stops any recording first, which also marks it as recorded when it
					// captured something.
					stop();
					try {
						player = new MediaPlayer();
						player.setDataSource(mFileName);
						player.prepare();
						player.start();
					} catch (Exception e) {
						toast(e.toString());
					}
				}
			});
			Button delete = new Button(context);
			delete.setText("\u2716");
			delete.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stop();
					// The listener receives the file name; picked then keeps the close from
					// counting as a back-out.
					listener.onAudioDeleted(mFileName);
					picked = true;
					dismissAllowingStateLoss();
				}
			});
			layout.addView(record);
			layout.addView(play);
			layout.addView(delete);
			return layout;
		}

		@Override
		protected boolean onOk() {
			// OK ends a recording still running, so that recording is kept. Without a successful
			// recording, the dialog stays open.
			stop();
			if (!recorded)
				return false;
			listener.onAudioRecorded(mFileName);
			return true;
		}

		@Override
		protected void onNotPicked() {
			// Backing out releases the recorder and player.
			stop();
		}
	}

	// ------------------------------------------------------------------ NFC

	/**
	 * Waits for a tag while it is shown: mode NFCHandler.MODE_READ reports the card id and its
	 * text, MODE_CLEAR clears the tag (the required card only, when one is set).
	 */
	public static class NFCPickerDialog extends PickerDialog implements INFCActions {

		private OnNFCPickedListener listener;
		private int mode;
		private String requiredCardId;

		public static NFCPickerDialog newInstance(OnNFCPickedListener listener, int mode) {
			NFCPickerDialog dialog = new NFCPickerDialog();
			dialog.listener = listener;
			dialog.mode = mode;
			return dialog;
		}

		public void setRequiredCardId(String requiredCardId) {
			this.requiredCardId = requiredCardId;
		}

		@Override
		protected boolean hasOkButton() {
			return false;
		}

		@Override
		protected View createContent(Context context) {
			// The hosting activity must be an ActMoment; it sends tag events to this dialog in the
			// given mode until the dialog closes.
			ActMoment act = (ActMoment) getActivity();
			act.setNFCListener(this);
			act.setNFCMode(mode);
			act.setNFCRequiredCardID(requiredCardId);
			TextView text = new TextView(context);
			text.setText(headerText);
			return text;
		}

		@Override
		protected boolean onOk() {
			return false;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Read mode and the activity's own listener are restored only when the activity
			// implements INFCActions.
			if (getActivity() instanceof INFCActions) {
				((ActMoment) getActivity()).setNFCMode(NFCHandler.MODE_READ);
				((ActMoment) getActivity()).setNFCListener((INFCActions) getActivity());
			}
			super.onDismiss(dialog);
		}

		/**
		 * Each tag event reports once and then closes; picked keeps the close from counting as a
		 * back-out.
		 */
		private void done() {
			picked = true;
			dismissAllowingStateLoss();
		}

		@Override
		public void handleNFCData(String tag, TextRecord record) {
			// A tag without a text record is reported with null content.
			listener.onNFCPicked(tag, record != null ? record.getText() : null);
			done();
		}

		@Override
		public void handleNFCClear(String tag, boolean successful) {
			listener.onNFCCleared(tag, successful);
			done();
		}

		@Override
		public void handleNFCWrite(String tag, boolean successful) {
			listener.onNFCWritten(tag, successful);
			done();
		}
	}
}
