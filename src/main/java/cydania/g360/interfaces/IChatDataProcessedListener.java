/*
 * Declares chat processing callbacks: a list of ViewConversation for groups, a boolean for
 * messages, and signals that messages need a sync or that the connection changed.
 */
package cydania.g360.interfaces;

import cydania.g360.chat.viewobjects.ViewConversation;

import java.util.List;

public interface IChatDataProcessedListener {

    public void onGroupDataProcessed(List<ViewConversation> result);

    public void onMessageDataProcessed(boolean result);

    public void onMessageDataNeedSync();

    public void onConnectionChanged();

}
