/*
 * Maps rows of the ChatMsgReceiver table to ChatMessageReceiver objects through AbstractDao. Each
 * cursor row is handed to the ChatMessageReceiver constructor, and writes use the entity's own
 * toContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.chat.data.ChatMessageReceiver;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ChatMsgReceiverDao extends AbstractDao<ChatMessageReceiver, UUID> {

	@Override
	protected String getTableName() {
		return "ChatMsgReceiver";
	}

	@Override
	protected ChatMessageReceiver getObject(Cursor cursor) {
		return new ChatMessageReceiver(cursor);
	}

	@Override
	public List<ChatMessageReceiver> getAll() {
		// Excludes only rows that have both r_oid equal to the current parkey from Controller and
		// a non-null date_delete. A deleted row for any other receiver still comes back.
		return get(String.format("not (r_oid = X'%s' and not date_delete is null)",
				UUIDHelper.ToQueryString(Controller.get().Mosys_GetParkey())));
	}

	@Override
	protected ContentValues entityToContentValues(ChatMessageReceiver entity) {
		return entity.toContentValues();
	}
}
