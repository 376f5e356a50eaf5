/*
 * Maps ChatMessage entities for AbstractDao on the ChatMsg table. It narrows the full listing to
 * hide the current user's deleted messages and sorts it by creation date.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.chat.data.ChatMessage;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ChatMessageDao extends AbstractDao<ChatMessage, UUID>
{
	@Override
	protected ChatMessage getObject(Cursor cursor)
	{
		return new ChatMessage(cursor);
	}

    @Override
    protected String getAllQuery() {
        // excludes messages of the current user that have been deleted
        String query = "not (r_oid = X'%s' and not date_delete is null)";
        // The current user's key from Controller is formatted into the blob literal X'%s', so
        // r_oid is compared as bytes. The key is read again on each call.
        return String.format(query, UUIDHelper.ToQueryString(Controller.get().Mosys_GetParkey()));
    }

    @Override
	public List<ChatMessage> getAll() {
		// Sorting by creation_date asc lists the messages oldest first.
		return getAll("creation_date asc");
	}

	@Override
	protected ContentValues entityToContentValues(ChatMessage entity)
	{
		return entity.toContentValues();
	}

	@Override
	protected String getTableName()
	{
		return "ChatMsg";
	}

}
