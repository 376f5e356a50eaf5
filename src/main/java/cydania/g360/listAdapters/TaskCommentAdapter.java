/*
 * Shows each TaskComment as a task_comment_item row with the user name, a bracketed date, the
 * message and an optional button that reports the comment's slot id to an IOnTaskDetailsListener.
 * Comments whose e_oid equals the ResourceDataHandler parkey get a bold style and a blue icon.
 * Other rows are set back to the typeface, colours, text size and icon captured from the freshly
 * inflated layout. The listener is checked at bind time, so one supplied later through setListener
 * takes effect on the next redraw.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskComment;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;

import java.util.List;
import java.util.UUID;

public class TaskCommentAdapter extends ArrayAdapter<TaskComment> {

    /**
     * This is the same list reference the superclass was given, and itemsValid reads it directly.
     */
    private List<TaskComment> items;
    private IOnTaskDetailsListener listener;

    public TaskCommentAdapter(Context context, int textViewResourceId, List<TaskComment> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    public void setListener(IOnTaskDetailsListener listener){
        this.listener = listener;
    }

    /**
     * True only for a non-null list holding at least one comment.
     */
    public boolean itemsValid(){
        return ((this.items != null) && (this.items.size() > 0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.task_comment_item, parent, false);
            ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)v.getTag();
        TaskComment tc = getItem(position);

        // Highlight a comment if it matches the own user
        if (tc.getE_oid().equals(ResourceDataHandler.getInstance().getParkey())){
            holder.lUser.setTextAppearance(getContext(), R.style.myTextViewStyleMainSmallBold);
            holder.comment.setImageResource(R.drawable.comment_blue);
        }
        else{
            holder.lUser.setTypeface(holder.defaultTypeface);
            holder.lUser.setTextColor(holder.defaultColors);
            // getTextSize returns pixels, so the saved size is restored with COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            holder.lUser.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
            holder.comment.setImageDrawable(holder.defaultIcon);
        }

        holder.lUser.setText(tc.getUserName());
        holder.lDate.setText("(" + DateHelpers.getDateTimeSimpleFromTime(tc.getCreationDate(), getContext()) + ")");
        holder.text.setText(tc.getMessage());

        if (listener != null){
            holder.btn.setVisibility(View.VISIBLE);
            // The slot id is stored on the button, so the click handler reports the id of the
            // comment the row was last bound to.
            holder.btn.setTag(tc.getSlot_oid());

            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTaskDetailsClicked((UUID)v.getTag());
                }
            });
        }
        else{
            // Without a listener the button is hidden, so a recycled row cannot show a button left
            // over from an earlier bind.
            holder.btn.setVisibility(View.GONE);
        }

        return v;
    }

    private class ViewHolder {
        TextView lUser, lDate, text;
        ImageButton btn;
        ImageView comment;
        Typeface defaultTypeface;
        ColorStateList defaultColors;
        float defaultTextSize;
        Drawable defaultIcon;

        /**
         * The default look is read right after inflation, before any highlight is applied, so it
         * matches the layout XML.
         */
        public ViewHolder(View v){
            lUser = v.findViewById(R.id.TCLabelUser);
            lDate = v.findViewById(R.id.TCLabelDate);
            text = v.findViewById(R.id.TCText);
            comment = v.findViewById(R.id.TCImageComment);
            defaultTypeface = lUser.getTypeface();
            defaultColors = lUser.getTextColors();
            defaultTextSize = lUser.getTextSize();
            defaultIcon = comment.getDrawable();
            btn = v.findViewById(R.id.TCDeleteButton);
        }
    }

    public interface IOnTaskDetailsListener{
        public void onTaskDetailsClicked(UUID slotId);
    }

}
