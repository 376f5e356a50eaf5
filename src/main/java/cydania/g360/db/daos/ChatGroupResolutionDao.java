/*
 * Gives AbstractDao read access to the ChatGroupResolution table. Each row becomes an entity
 * through the ChatGroupResolution constructor that takes the cursor.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.chat.data.ChatGroupResolution;

import java.util.UUID;

public class ChatGroupResolutionDao extends AbstractDao<ChatGroupResolution, UUID>
{
	@Override
	protected ChatGroupResolution getObject(Cursor cursor)
	{
		return new ChatGroupResolution(cursor);
	}

	@Override
	protected ContentValues entityToContentValues(ChatGroupResolution entity)
	{
		return null;
	}

	@Override
	protected String getTableName()
	{
		return "ChatGroupResolution";
	}
}
