/*
 * Maps ChatGroup entities for AbstractDao on the ChatGroup table. Reading and writing rows is left
 * to ChatGroup's cursor constructor and its toContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.chat.data.ChatGroup;

import java.util.UUID;

public class ChatGroupDao extends AbstractDao<ChatGroup, UUID>
{
	@Override
	protected ChatGroup getObject(Cursor cursor)
	{
		return new ChatGroup(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(ChatGroup entity)
	{
		return entity.toContentValues();
	}

	@Override
	protected String getTableName()
	{
		return "ChatGroup";
	}
}
