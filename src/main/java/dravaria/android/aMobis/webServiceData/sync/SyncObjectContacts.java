package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.contacts.ContactsHandler;

import java.util.ArrayList;

/**
 * A Mosys sync object whose database holds the Contact table. Contacts changed on the device are
 * written into the table before each sync, and after a successful sync the table is written back
 * into the device's contacts.
 */
public class SyncObjectContacts extends SyncObjectMosys
{
	public static String TAG = "mobis_SyncObjectContacts";

	private ContactsHandler _contactsHandler;

	public SyncObjectContacts(String name)
	{
		super(name);
		_contactsHandler = new ContactsHandler(this);
	}

	@Override
	public void BeginSync(ArrayList<String> tableNames) throws SyncException
	{
		_contactsHandler.SynchronizeClientChanges();
		super.BeginSync(tableNames);
	}

	@Override
	public void MosysSyncFinished(boolean isInitialSync, boolean moreData)
	{
		super.MosysSyncFinished(isInitialSync, moreData);
		if (!is_syncError())
			_contactsHandler.SynchronizeContacts();
	}
}
