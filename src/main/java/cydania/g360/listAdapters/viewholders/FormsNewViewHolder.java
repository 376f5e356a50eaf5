/*
 * Caches the views of a form value row: two text views, a left and a right icon, and a bottom
 * area. The row's own root layout is cached too. Each is found once in the constructor and
 * returned through plain getters, so an adapter refilling a reused row skips findViewById calls.
 */
package cydania.g360.listAdapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;

// Hält die View-Objekte im Cache, um Findviewbyid zu minimieren
public class FormsNewViewHolder {

    private LinearLayout root;
    private TextView main;
    private TextView sub;
    private ImageView icon;
    private ImageView iconRight;
    private LinearLayout bottom;

    public FormsNewViewHolder(View list) {
        // The row passed in must itself be a LinearLayout, or this cast throws ClassCastException.
        root = (LinearLayout) list;
        main = (TextView) list.findViewById(R.id.valueListElementTextMain);
        sub = (TextView) list.findViewById(R.id.valueListElementTextSub);
        icon = (ImageView) list.findViewById(R.id.valueImageType);
        iconRight = (ImageView) list.findViewById(R.id.listImageValue);
        bottom = (LinearLayout) list.findViewById(R.id.LLValueListBottom);
    }


    public TextView getMain() {
        return main;
    }

    public TextView getSub() {
        return sub;
    }

    public ImageView getIcon() {
        return icon;
    }

    public ImageView getIconRight() {
        return iconRight;
    }

    public LinearLayout getBottom() {
        return bottom;
    }

    /**
     * Returns the row itself, not one of its children.
     */
    public LinearLayout getV() {
        return root;
    }
}
