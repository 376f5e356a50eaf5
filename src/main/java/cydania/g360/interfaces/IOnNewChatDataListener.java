/*
 * Declares callbacks for chat messages and for chat group info, each receiving separate
 * MosysTableInfo sets of added and changed elements.
 */
package cydania.g360.interfaces;

import dravaria.android.aMobis.mosys.MosysTableInfo;

public interface IOnNewChatDataListener {

    void onNewChatDataReceived(MosysTableInfo addedElements, MosysTableInfo changedElements);

    void onNewChatGroupInfoReceived(MosysTableInfo addedElements, MosysTableInfo changedElements);

}
