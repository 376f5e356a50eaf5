/*
 * Fills list rows for EntityBlob entries, overriding two hooks of the generic filter adapter:
 * getViewHolder looks up a row's child views once, and setLayoutForItem configures them for one
 * entity. Each row shows either a bitmap preview or the name and a type icon, a size and
 * creation-time footer, and a right-hand area driven by the entity's status code or by
 * multi-select checking. The setters only store flags and trigger no redraw, so changes show when
 * rows are next bound. Preview scaling needs the adapter's context to be an Activity.
 */
package cydania.g360.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;

import java.text.DecimalFormat;
import java.util.List;

public class FileListAdapter extends GenericEntityFilterAdapter<EntityBlob,
        FileListAdapter.ViewHolder> {
    private static final String TAG = FileListAdapter.class.getSimpleName().toUpperCase();

    /**
     * When true, rows show checked state through their background instead of status icons,
     * progress or the cancel button.
     */
    private boolean isMultiSelect;
    /**
     * Together with file type 1, makes a row show a decoded bitmap in place of the file name.
     */
    private boolean showImagePreview;
    /**
     * Chooses the preview source: the entity's local file or URI when true, the in-memory content
     * bytes when false.
     */
    private boolean loadThumbnail;
    /**
     * Optional; without it, rows in status 1 get no cancel button.
     */
    private FileDialogHandler.IOnFileCancelListener listener;

    public FileListAdapter(Context context, List<EntityBlob> values) {
        super(context, R.layout.value_list_item, values);
    }


    @Override
    protected void setLayoutForItem(int position, EntityBlob file, ViewHolder holder) {
        // A null entity leaves the row exactly as it was last bound.
        if (file != null) {
            // The background, text style and left image are reset on every bind so that, if the
            // view is reused, status 11's orange background or status 13's grey text does not
            // carry over from an earlier entity.
            holder.all.setBackgroundResource(R.drawable.selector_trans);

            holder.sub.setVisibility(View.GONE);
            holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDark);
            holder.imageLeft.setVisibility(View.VISIBLE);

            if (showImagePreview && file.getFileType() == 1) {
                // Thumbnail path: the bitmap decoded from the local file is stored on the entity,
                // so later binds of the same entity skip decoding; that stored bitmap is shown
                // unscaled.
                if (loadThumbnail && file.getContentFile() != null) {
                    if (file.getContentBitmap() == null) {
                        file.setContentBitmap(BitmapFactory.decodeFile(file.getContentFile().getPath()));
                    }
                    if (file.getContentBitmap() != null) {
                        holder.imageLeft.setImageBitmap(file.getContentBitmap());
                    }
                    else {
                        // Fallback when the file path gives no bitmap: read the bytes through the
                        // local URI and decode them; this result is scaled but not stored, so it
                        // is decoded again on each bind.
                        byte[] content = FileHelper.readFileByUri(getContext(), file.getLocalURI());
                        Bitmap bitmap = null;
                        if (content != null && file.getLocalURI() != null) {
                            bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                        }
                        if (bitmap != null) {
                            holder.imageLeft.setImageBitmap(getScaledImage(bitmap));
                        }
                        else {
                            // If no bitmap can be produced, the generic icon for the type is
                            // shown, so the left image is never left with a previous row's
                            // picture.
                            holder.imageLeft.setImageResource(file.getImageResourceForType());
                        }
                    }
                }
                else if (file.getContent() != null) {
                    // Non-thumbnail path decodes the entity's in-memory bytes on every bind.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(file.getContent(), 0, file.getContent().length);
                    if (bitmap != null) {
                        holder.imageLeft.setImageBitmap(getScaledImage(bitmap));
                    }
                    else {
                        holder.imageLeft.setImageResource(file.getImageResourceForType());
                    }
                }
                else {
                    holder.imageLeft.setImageResource(file.getImageResourceForType());
                }
                // In preview mode the image stands in for the name, so the main text is hidden.
                holder.main.setVisibility(View.GONE);
            }
            else {
                holder.main.setText(file.getFileName() + "." + file.getFileExtension());
                holder.main.setVisibility(View.VISIBLE);

                holder.imageLeft.setImageResource(file.getImageResourceForType());
            }

            //bottom
            holder.bottom.setVisibility(View.VISIBLE);
            ((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.icon_folder_grey);

            //filesize
            if (file.getFileSize() / 1024 > 1024) {
                // Sizes above 1024 KiB switch to megabytes with two decimals; for example
                // 3,145,728 bytes gives 3072 KiB, which is over 1024, so 3072 / 1024.0 = 3.0 is
                // shown as "3.00 mb". Anything up to 1024 KiB is shown as a whole kilobyte count.
                double megaBytes = (double) (file.getFileSize() / 1024) / 1024.0;

                DecimalFormat df = new DecimalFormat("0.00");
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(df.format(megaBytes) + " mb");
            }
            else {
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(file.getFileSize() / 1024) + " kb");
            }
            ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
            ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            //creationtime
            ((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_clock_blue_24dp);
            ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setText(DateHelpers.getDateTimeSimpleFromTime(file.getCreationDate(), getContext()));
            ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);

            //gone
            holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
            // The third footer slot and the divider line are always hidden for file rows.
            holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
            holder.lineDiff.setVisibility(View.GONE);

            // Multi-select hides every status widget, so only the background tells checked from
            // unchecked rows.
            if (isMultiSelect) {
                holder.imageRight.setVisibility(View.GONE);
                holder.progressLL.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.all.setBackgroundResource(file.isChecked()
                                ? R.drawable.selector_chosen
                                : R.drawable.selector_white);
            }
            else {
                // Made visible first; only the unknown-status branch hides it again.
                holder.imageRight.setVisibility(View.VISIBLE);

                // Every status branch sets the visibility of the right image, progress area and
                // cancel button itself, so nothing from a previous binding survives.
                if (file.getStatus() == 0) {
                    holder.imageRight.setImageResource(R.drawable.download);
                    holder.progressLL.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.GONE);
                }
                else if (file.getStatus() == 4) {
                    holder.imageRight.setImageResource(R.drawable.ic_autorenew_blue_48dp);
                    holder.progressLL.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.GONE);
                }
                //progress
                else if (file.getStatus() == 1) {
                    holder.imageRight.setImageResource(R.drawable.ic_chevron_double_down_blue_18dp);
                    holder.progressLL.setVisibility(View.VISIBLE);
                    // The bar's maximum is the total part count and its progress the current part,
                    // so it advances one step per part.
                    ProgressBar pb = (ProgressBar) holder.progressLL.findViewById(R.id.fileProgressBar);
                    pb.setMax(file.getTotalParts());
                    pb.setProgress(file.getActPart());

                    if (listener != null) {
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setImageResource(R.drawable.ic_close_circle_white_24dp);
                        // cancelFile takes no argument, so the click passes nothing that
                        // identifies this row's entity.
                        holder.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.cancelFile();
                            }
                        });
                    }
                    else {
                        holder.imageButton.setVisibility(View.GONE);
                    }

                    ((TextView) holder.progressLL.findViewById(R.id.fileProgressText)).setText(String.valueOf(file.getActPart() * 100
                            / (file.getTotalParts() != 0 ? file.getTotalParts() : 1)) + " %");
                }
                else if (file.getStatus() == 10) {
                    holder.imageButton.setVisibility(View.GONE);
                    holder.imageRight.setImageResource(R.drawable.ic_upload_blue_36dp);
                    holder.imageRight.setVisibility(View.VISIBLE);
                    holder.progressLL.setVisibility(View.GONE);
                }
                else if (file.getStatus() == 11) {
                    holder.imageButton.setVisibility(View.GONE);
                    // Status 11 is the only status that changes the row background outside
                    // multi-select.
                    holder.all.setBackgroundResource(R.drawable.selector_orange);
                    holder.imageRight.setVisibility(View.VISIBLE);
                    holder.imageRight.setImageResource(R.drawable.ic_refresh_blue_36dp);
                    holder.progressLL.setVisibility(View.GONE);
                }
                else if (file.getStatus() == 12) {
                    holder.imageButton.setVisibility(View.GONE);
                    holder.imageRight.setVisibility(View.VISIBLE);
                    holder.imageRight.setImageResource(R.drawable.ic_check_circle_blue_36dp);
                    holder.progressLL.setVisibility(View.GONE);
                }
                else if (file.getStatus() == 13) {
                    holder.imageButton.setVisibility(View.GONE);
                    holder.imageRight.setVisibility(View.VISIBLE);
                    holder.imageRight.setImageResource(R.drawable.ic_check_circle_grey_24dp);
                    holder.progressLL.setVisibility(View.GONE);
                    holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleGrey);
                }
                else {
                    // Unrecognised status codes show no right-hand widgets at all.
                    holder.imageRight.setVisibility(View.GONE);
                    holder.progressLL.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public void setListener(FileDialogHandler.IOnFileCancelListener listener) {
        this.listener = listener;
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        isMultiSelect = multiSelect;
    }

    public void setShowImagePreview(boolean showImagePreview) {
        this.showImagePreview = showImagePreview;
    }

    public void setLoadThumbnail(boolean loadThumbnail) {
        this.loadThumbnail = loadThumbnail;
    }

    /**
     * Scales the preview to 20% of the screen width and keeps the aspect ratio; for example a
     * 400x300 bitmap on a 1080-pixel-wide screen gives ratio 0.75 and a 216x162 result. The cast
     * throws ClassCastException if the adapter was built with a non-Activity context.
     */
    private Bitmap getScaledImage(Bitmap bitmap) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ( (Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        // The false argument turns off bilinear filtering, which is faster but gives a rougher
        // image.
        return Bitmap.createScaledBitmap(bitmap, (int) (displaymetrics.widthPixels * 0.2),
                (int)(displaymetrics.widthPixels * 0.2 * ratio), false);
    }

    /**
     * Caches the child views of one value_list_item row so binding does not repeat these lookups;
     * the footer and progress children are still found by id on each bind.
     */
    public static class ViewHolder {
        public int pos;
        View all;
        TextView main;
        TextView sub;
        ImageView imageLeft;
        ImageView imageRight;
        ImageButton imageButton;
        LinearLayout bottom;
        View lineDiff;
        LinearLayout progressLL;

        public ViewHolder(View v) {
            all = v;
            main = v.findViewById(R.id.valueListElementTextMain);
            sub = v.findViewById(R.id.valueListElementTextSub);
            imageLeft = v.findViewById(R.id.valueImageType);
            imageButton = v.findViewById(R.id.valueImageButton);
            bottom = v.findViewById(R.id.LLValueListBottom);
            imageRight = v.findViewById(R.id.listImageValue);
            lineDiff = v.findViewById(R.id.lineValueList);
            progressLL = v.findViewById(R.id.LLValueListProgress);
        }
    }
}
