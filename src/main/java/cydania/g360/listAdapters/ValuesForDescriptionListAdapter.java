/*
 * Renders each Value recorded for one ValueDescription as a list row, choosing the row's content
 * from the description's type code. getView inflates or reuses a row and keeps its child views in
 * a ViewHolder stored as the view's tag. It then wires either edit buttons (delete, rework) or a
 * row click that hands a struct or checklist value to the listener. Struct values list their child
 * values loaded through DaoFactory, and checklist values go to handleCheckList, which joins stored
 * check results with the checklist's active items and writes summary counts. Image values are
 * decoded from Base64 and scaled, and audio values show duration and size; every user action goes
 * to the FormDialogHandler listener given to the constructor.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;

import dravaria.android.aMobis.io.Base64Coder;

import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

public class ValuesForDescriptionListAdapter extends ArrayAdapter<Value> {

	/**
	 * When true, rows may offer delete and rework buttons; when false, only struct and checklist
	 * rows react to a click, to pick that recorded value.
	 */
	private boolean isEditMode; // else it is more like "iterator" mode..to chose certain value
	private FormDialogHandler.IOnValueActionClickListener listener;
	private ValueDescription vd;
	/**
	 * Shared by all instances and used only for the audio duration, e.g. 3.456 is shown as "3.5"
	 * and 0.04 as "0.0".
	 */
	private static DecimalFormat formatter = new DecimalFormat("#0.0");

	/**
	 * textViewResourceId only reaches ArrayAdapter, because getView inflates value_edit_item
	 * itself; vd decides the layout of every row, and listener may be null, in which case edit
	 * mode hides both buttons.
	 */
	public ValuesForDescriptionListAdapter(Context context, int textViewResourceId, List<Value> list,
			ValueDescription vd, boolean isEditMode, FormDialogHandler.IOnValueActionClickListener listener) {
		super(context, textViewResourceId, list);
		this.listener = listener;
		this.vd = vd;
		this.isEditMode = isEditMode;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder = null;

		// check for recycled view
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false so the row gets the parent's layout params without being added
			// to it; the list adds the returned view itself.
			view = vi.inflate(R.layout.value_edit_item, parent, false);

			// create holder which contains the references to the important views
			// if not only findViewById with every call of getView results in a
			// major
			// loss of speed
			holder = new ViewHolder();
			holder.mainInfo = (LinearLayout) view.findViewById(R.id.LLValueEditItemMain);
			holder.subInfo = (LinearLayout) view.findViewById(R.id.LLValueListBottom);
			holder.delete = (ImageButton) view.findViewById(R.id.ValueEditDeleteButton);
			holder.rework = (ImageButton) view.findViewById(R.id.ValueEditReworkButton);
			holder.next = (ImageView) view.findViewById(R.id.ValueEditRightImage);

			// The holder lives in the view's tag, and the struct/checklist row click reads pos
			// back from it, so pos is refreshed on every bind, recycled rows included.
			view.setTag(holder);
		} else {
			// get the View stored in the holder
			holder = (ViewHolder) view.getTag();
		}

		// store position of item
		holder.pos = pos;

		final Value currValue = getItem(pos);

		if (currValue != null) {

			// In edit mode the right-hand arrow is hidden, and each button carries its position as
			// a tag so a click looks up the item the row shows at click time.
			if (this.isEditMode) {
				holder.next.setVisibility(View.GONE);

				if (listener != null) {
					holder.delete.setTag(pos);
					holder.delete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// let the listener delete the item
							listener.onDeleteValueClick(getItem(Integer.parseInt(String.valueOf(v
									.getTag()))));
						}
					});

					holder.rework.setTag(pos);
					holder.rework.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Like delete, the item is resolved from the tag at click time, so a
							// recycled button never reports the item it showed earlier.
							listener.onEditValueClick(getItem(Integer.parseInt(String.valueOf(v
									.getTag()))));
						}
					});
				} else {
					// not really edit mode but more a "chosen" mode, but buttons
					// shouldn't be shown here
					holder.rework.setVisibility(View.GONE);
					// Without a listener there is nothing to report a click to, so both buttons
					// are hidden even in edit mode.
					holder.delete.setVisibility(View.GONE);
				}

			} else {

				// 13: struct, 18: checklist
				if (vd.getType() == 13 || vd.getType() == 18) {

					// Only struct and checklist rows get the arrow, the pressable background and a
					// row click that passes vd and the chosen value to the listener, with false as
					// the third argument.
					holder.next.setVisibility(View.VISIBLE);

					// set on click listener to list element to "choose" this
					// chosenValue
					view.setBackgroundResource(R.drawable.selector_white);
					// The click reads pos from the holder in the row's tag rather than capturing
					// pos, because the same view may later be rebound to another position.
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// call listener to allow it to start new fragment
							// for
							// this chosenValue
							listener.onRecordedValuesChosen(vd, getItem(((ViewHolder) v.getTag()).pos),
									false);
						}
					});
				} else {
					// Other types clear the arrow, background and click listener, since a recycled
					// row may still carry them from a struct or checklist bind.
					holder.next.setVisibility(View.GONE);

					view.setBackgroundResource(R.drawable.bg_white);
					view.setOnClickListener(null);
				}

				// Choosing mode never shows the edit buttons, whatever the type.
				holder.rework.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
			}

			// Struct and checklist values hold several entries each, so the single text, the image
			// and the image info are hidden before the type-specific summary is built.
			if (vd.getType() == 13 || vd.getType() == 18) {

				// neither show picture info nor text for struct or checklist
				// values, both are "list" values, so more than one can exist in
				// theirself
				holder.mainInfo.findViewById(R.id.ValueEditItemTextMain).setVisibility(View.GONE);
				holder.mainInfo.findViewById(R.id.ValueEditItemImage).setVisibility(View.GONE);
				holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo).setVisibility(View.GONE);

				if (vd.getType() == 13) {
					// The struct's child values are queried by the struct value's id on every bind
					// of this row.
					List<Value> valForId = DaoFactory.getInstance().createValueDao()
							.getValuesForStructId(currValue.getId());

					String numberOfValues = "";

					try {

						for (Value value : valForId) {
							// Lines are joined with a newline only from the second entry on, so
							// two children give "Label A: x\nLabel B: y" with no trailing break.
							if (!TextUtils.isEmpty(numberOfValues)) {
								numberOfValues += "\n";
							}

							numberOfValues += vd.getStructVDById(value.get_vdOid()).getLabel() + ": "
									+ value.getDisplayValueForDescription(
											vd.getStructVDById(value.get_vdOid()), getContext(), false);
						}

					} catch (Exception e) {
						// If building any line throws, the whole text is replaced by the localized
						// recorded-data label and the child count, e.g. the label followed by ":
						// 4" for four children.
						e.printStackTrace();
						numberOfValues = ActMoment.getCustomString(getContext(), R.string.T_RecordedData)
								+ ": " + valForId.size();
					}

					((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextMain))
							.setText(numberOfValues);
					holder.mainInfo.findViewById(R.id.ValueEditItemTextMain).setVisibility(View.VISIBLE);

					// Struct rows set their timestamp here because the shared date block at the
					// end skips types 13 and 18.
					if (currValue.getTimeStamp() != null) {
						// set label from timestamp
						((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTimeInfoText))
								.setText(DateHelpers.getDateTimeFromTime(currValue.getTimeStamp()
										.getTime(), getContext()));
					}
				} else if (vd.getType() == 18) {
					// A checklist row hides the main block entirely and shows only the summary
					// that handleCheckList writes into subInfo.
					holder.mainInfo.setVisibility(View.GONE);
					handleCheckList(currValue, holder.subInfo);
				}
			} else if (vd.getType() == 10 || vd.getType() == 11) {
				// A decoding or scaling failure is printed and the row's image, image info and
				// click target are cleared.
				try {
					// Types 10 and 11 hold Base64 image bytes; the size is integer kilobytes, e.g.
					// 150,000 bytes give 146 kB.
					byte[] data = Base64Coder.decode(currValue.getValue());

					holder.imageSize = data.length / 1024;

					holder.imageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					holder.imagePix = holder.imageBitmap.getWidth() + "x"
							+ holder.imageBitmap.getHeight() + "px";
					// The scaled copy is 256 wide and keeps the aspect ratio, e.g. 1024x768 gives
					// ratio 1.333 and height 192; the pixel text keeps the unscaled size.
					double ratio = (double) holder.imageBitmap.getWidth()
							/ (double) holder.imageBitmap.getHeight();
					holder.imageBitmap = Bitmap.createScaledBitmap(holder.imageBitmap, 256,
							(int) (256.0 / ratio), false);

					((ImageView) holder.mainInfo.findViewById(R.id.ValueEditItemImage)).setImageBitmap(holder.imageBitmap);
					
					// image info only visible for picture type
					if (vd.getType() == 10) {
						// set pic infos:
						holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo).setVisibility(
								View.VISIBLE);
						((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextDataSize))
								.setText(holder.imageSize + "kB");
						((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextPixSize))
								.setText(holder.imagePix);
					} else {
						holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo).setVisibility(
								View.GONE);
					}

					// onclick saves the image to a temp file and lets the listener show it
					holder.mainInfo.findViewById(R.id.ValueEditItemImage).setTag(pos);
					// A click decodes the bytes again from the item at the tagged position, writes
					// them to a temp file named after the value id with ".jpg", and passes its Uri
					// to listener.onShowFile.
					holder.mainInfo.findViewById(R.id.ValueEditItemImage).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									int pos = Integer.valueOf(String.valueOf(v.getTag()));
									byte[] data = Base64Coder.decode(getItem(pos).getValue());
									Uri tempUri = FileHelper.saveTempFile(getContext(), data,
											getItem(pos).getId() + ".jpg");

									ValuesForDescriptionListAdapter.this.listener.onShowFile(tempUri);
								}
							});
					holder.mainInfo.findViewById(R.id.ValueEditItemTextMain).setVisibility(View.GONE);

				} catch (Exception e) {
					// Any failure in decoding, scaling or display clears the image, its click
					// target and the image info, leaving the rest of the row as bound.
					e.printStackTrace();
					((ImageView) holder.mainInfo.findViewById(R.id.ValueEditItemImage)).setImageBitmap(null);
					holder.mainInfo.findViewById(R.id.ValueEditItemImage).setOnClickListener(null);
					holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo).setVisibility(View.GONE);
				}
			} else if (vd.getType() == 12) {
				// show the audio duration in seconds and the data size
				
				((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextMain))
						.setText(currValue.getDisplayValueForDescription(vd, getContext(), false));
				holder.mainInfo.findViewById(R.id.ValueEditItemImage).setVisibility(View.GONE);
				
				// Audio rows reuse the image fields: imagePix holds the duration, e.g. "3.5 sec",
				// and imageSize the decoded byte count in kB.
				holder.imagePix = formatter.format(FileDataHandler.getAudioFileDuration(getContext(), currValue
						.getValue())) + " sec";
				holder.imageSize = Base64Coder.decode(currValue.getValue()).length / 1024;

				holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo).setVisibility(View.VISIBLE);
				// The pixel-size view is hidden, while the duration goes into the
				// ValueEditItemTextPixSize text.
				holder.mainInfo.findViewById(R.id.ValueEditItemImagePixSize).setVisibility(View.GONE);

				((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextDataSize))
						.setText(holder.imageSize + "kB");
				((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextPixSize))
						.setText(holder.imagePix);
			} else {
				// All remaining types show only the description-formatted text and hide image and
				// image info, which a recycled row may still show.
				holder.mainInfo.findViewById(R.id.ValueEditItemTextMain).setVisibility(View.VISIBLE);

				((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTextMain))
						.setText(currValue.getDisplayValueForDescription(vd, getContext(), false));

				holder.mainInfo.findViewById(R.id.ValueEditItemImage).setVisibility(View.GONE);
				holder.mainInfo.findViewById(R.id.LLValueEditItemImageInfo)
						.setVisibility(View.GONE);
			}

			// set date if available (struct and checklist values are handled above)
			if (vd.getType() != 13 && vd.getType() != 18) {
				// Without a timestamp the time block is hidden, so a recycled row never shows
				// another value's date.
				if (currValue.getTimeStamp() != null) {
					// set label from timestamp
					holder.mainInfo.findViewById(R.id.LLValueEditItemTimeInfo).setVisibility(View.VISIBLE);
					((TextView) holder.mainInfo.findViewById(R.id.ValueEditItemTimeInfoText))
							.setText(DateHelpers.getDateTimeFromTime(currValue.getTimeStamp().getTime(),
									getContext()));
				} else {
					holder.mainInfo.findViewById(R.id.LLValueEditItemTimeInfo).setVisibility(View.GONE);
				}
			}
		}

		return view;
	}

	/**
	 * Loads the value's stored check results, its checklist and that checklist's active items
	 * ordered by priority. It links each item to its result, or to a new one created in memory,
	 * and writes the name and counts into listBottom.
	 */
	private void handleCheckList(Value passedValue, View listBottom) {

		List<ValueCheckItem> valCheckItems = DaoFactory.getInstance().createValueCheckItemDao()
				.getByGuids("v_oid", EntityHelper.entityToList(passedValue.getId()));
		CheckList cl = DaoFactory.getInstance().createCheckListDao()
				.getById(passedValue.getCl_oid());
		// fill with items
		cl.setItems(DaoFactory
				.getInstance()
				.createCheckListItemDao()
				.getByGuids("cl_oid", EntityHelper.entityToList(cl.getId()), "active = 1",
						"priority"));

		boolean exists;
		// Link the corresponding valueCheckItems with the checkItems
		for (CheckListItem cli : cl.getItems()) {
			exists = false;
			for (ValueCheckItem vci : valCheckItems) {
				// Results with a null cli_oid never match, and the first match wins; results
				// matching no active item stay in the list and still count in the totals below.
				if (vci.getCli_oid() != null && cli.getId().equals(vci.getCli_oid())) {
					exists = true;
					cli.setValueCheckItem(vci);
					break;
				}
			}
			// A missing result gets a new random id and, for mode 2, the checklist's default value
			// as status, otherwise 0; no DAO call in this method stores it.
			if (!exists) {
				// Create new ValueCheckItem and link it
				ValueCheckItem vci = new ValueCheckItem(UUID.randomUUID(), passedValue.getId(),
						cli.getId(), (cl.getMode() == 2) ? (cl.getValue_default()) : 0, -1L);
				valCheckItems.add(vci);
				cli.setValueCheckItem(vci);
			}
		}

		((TextView) listBottom.findViewById(R.id.ValueListBottomTextMain)).setText(cl.getName());

		// In mode 1, with five results of which three have status 1 and one status 2, Text1 shows
		// "4/5", Text2 "3" and Text3 "1"; status 0 counts as neither.
		if (valCheckItems != null && valCheckItems.size() > 0) {
			if (cl.getMode() == 1) {
				// show answered items of all, plus true and false counts
				int trueValues = 0;
				int falseValues = 0;

				for (ValueCheckItem vci : valCheckItems) {
					if (vci.getStatus() == 1) {
						trueValues++;
					} else if (vci.getStatus() == 2) {
						falseValues++;
					}
				}
				listBottom.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);
				((TextView) listBottom.findViewById(R.id.ValueListBottomText1)).setText(trueValues
						+ falseValues + "/" + String.valueOf(valCheckItems.size()));
				((TextView) listBottom.findViewById(R.id.ValueListBottomText2)).setText(String
						.valueOf(trueValues));
				((TextView) listBottom.findViewById(R.id.ValueListBottomText3)).setText(String
						.valueOf(falseValues));
			} else if (cl.getMode() == 0) {
				// show true items of all
				int trueValues = 0;
				// Mode 0 counts only status 1, so the same five results give "3/5" in Text2.
				for (ValueCheckItem vci : valCheckItems) {
					if (vci.getStatus() == 1) {
						trueValues++;
					}
				}
				listBottom.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);
				((TextView) listBottom.findViewById(R.id.ValueListBottomText2))
				.setText(trueValues + "/" + valCheckItems.size());
				// hide rest
				listBottom.findViewById(R.id.ValueListBottomText1).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomImage1).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
			} else if (cl.getMode() == 2) {
				// show average
				listBottom.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);
				((ImageView) listBottom.findViewById(R.id.ValueListBottomImage1))
						.setImageResource(R.drawable.ic_chart_bar_blue_24dp);
				// Mode 2 shows cl.calculateAverage() over the items linked above with two
				// decimals, e.g. 2.5 as "2.50".
				DecimalFormat df = new DecimalFormat("0.00");
				((TextView) listBottom.findViewById(R.id.ValueListBottomText1)).setText((df
						.format(cl.calculateAverage())));
				// hide rest
				listBottom.findViewById(R.id.ValueListBottomImage2).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomText2).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
				listBottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
			}
		}
	}

	// helper
	static class ViewHolder {

		/**
		 * mainInfo holds the text, image, image info and time views; subInfo holds the checklist
		 * summary filled by handleCheckList.
		 */
		LinearLayout mainInfo;
		LinearLayout subInfo;
		ImageButton delete;
		ImageButton rework;

		ImageView next;

		/**
		 * imageBitmap, imageSize and imagePix hold values of the latest bind only: imageSize is in
		 * kB, and imagePix is "WxHpx" for images or "N.N sec" for audio.
		 */
		Bitmap imageBitmap;
		int imageSize;
		String imagePix;

		int pos;
	}
}
