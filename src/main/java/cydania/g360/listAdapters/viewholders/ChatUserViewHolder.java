/*
 * Looks up a chat user row's status icon and its main and sub text views once, in the constructor.
 * The getters then let an adapter fill a reused row without searching its view tree again.
 */
package cydania.g360.listAdapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;

// Hält die View-Objekte im Cache, um Findviewbyid zu minimieren
public class ChatUserViewHolder {

    private final ImageView statusIcon;
    private final TextView theUser;
    private final TextView additional;

    /**
     * The row must hold all three ids; findViewById returns null for a missing id, and the
     * matching getter then returns null.
     */
    public ChatUserViewHolder(View list) {
        statusIcon = (ImageView) list.findViewById(R.id.IVChatUserIcon);
        theUser = (TextView) list.findViewById(R.id.TVChatUserMain);
        additional = (TextView) list.findViewById(R.id.TVChatUserSub);
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public TextView getTheUser() {
        return theUser;
    }

    public TextView getAdditional() {
        return additional;
    }
}
