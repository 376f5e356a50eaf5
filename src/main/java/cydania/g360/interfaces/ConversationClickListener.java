/*
 * Declares click and long-click callbacks for a ViewConversation; only the long-click one also
 * passes the View that was pressed.
 */
package cydania.g360.interfaces;

import android.view.View;

import cydania.g360.chat.viewobjects.ViewConversation;

public interface ConversationClickListener {

    public void onConversationClicked(ViewConversation viewConversation);

    public void onConversationLongClicked(View view, ViewConversation viewConversation);

}
