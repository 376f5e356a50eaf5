/*
 * Finds a login entry row's icon, name text and login text once at construction. These are
 * returned through getters, so a list adapter can refill reused rows without calling findViewById
 * again.
 */
package cydania.g360.listAdapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;

// Hält die View-Objekte im Cache, um Findviewbyid zu minimieren
public class LoginInfoViewHolder {

    private ImageView icon;
    private TextView name;
    private TextView login;

    public LoginInfoViewHolder(View list) {
        icon = (ImageView) list.findViewById(R.id.ResourceImage);
        name = (TextView) list.findViewById(R.id.ResourceMainText);
        login = (TextView) list.findViewById(R.id.ResourceSubText);
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getName() {
        return name;
    }

    public TextView getLogin() {
        return login;
    }
}
