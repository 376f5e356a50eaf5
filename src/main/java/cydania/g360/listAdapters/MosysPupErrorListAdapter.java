/*
 * Lists MosysPubError entries, each as a row with the module's icon, "Modul: " followed by the
 * module label, and the error message. Rows are recycled through a ViewHolder, and the right image
 * is hidden on every bind.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.config.MosysPublicationConfig;

import java.util.List;

public class MosysPupErrorListAdapter extends ArrayAdapter<MosysPublicationConfig.MosysPubError> {
    public MosysPupErrorListAdapter(Context context, int resource, List<MosysPublicationConfig.MosysPubError> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getView inflates value_list_item regardless of the constructor's resource argument.
            convertView = inflater.inflate(R.layout.value_list_item, parent, false);
            holder = new ViewHolder();

            holder.main = (TextView) convertView.findViewById(R.id.valueListElementTextMain);
            // Text styles are set once when the row is created, since they are the same for every
            // item.
            holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDark);

            holder.sub = (TextView) convertView.findViewById(R.id.valueListElementTextSub);
            holder.sub.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);

            holder.imageLeft = (ImageView) convertView
                    .findViewById(R.id.valueImageType);
            holder.bottom = (LinearLayout) convertView.findViewById(R.id.LLValueListBottom);
            holder.imageRight = (ImageView) convertView
                    .findViewById(R.id.listImageValue);

            holder.lineDiff = convertView
                    .findViewById(R.id.lineValueList);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The holder records the position most recently bound to this row.
        holder.pos = pos;

        MosysPublicationConfig.MosysPubError item = getItem(pos);

        // The icon, label and message come from the error item; the label and message are resolved
        // with the adapter's context.
        holder.imageLeft.setImageResource(item.getIconForModule());
        holder.main.setText("Modul: " + item.getModuleLabel(getContext()));
        holder.sub.setText(item.getErrorMessage(getContext()));

        holder.imageRight.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Caches a row's child views and is stored as the row's tag.
     */
    public static class ViewHolder {
        ImageView imageLeft;
        TextView main;
        TextView sub;
        LinearLayout bottom;
        ImageView imageRight;

        View lineDiff;

        public int pos;
    }

}
