/*
 * Maps ChatMessageReceiver entities for AbstractDao on the ChatMsgReceiver table. Rows are read
 * through the entity's cursor constructor and written through its toContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.chat.data.ChatMessageReceiver;

import java.util.UUID;

public class ChatMessageReceiverDao extends AbstractDao<ChatMessageReceiver, UUID>
{
	@Override
	protected ChatMessageReceiver getObject(Cursor cursor)
	{
		return new ChatMessageReceiver(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(ChatMessageReceiver entity)
	{
		return entity.toContentValues();
	}

	@Override
	protected String getTableName()
	{
		return "ChatMsgReceiver";
	}
}
