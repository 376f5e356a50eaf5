/*
 * Keeps a local SQLite table of vCard strings and the raw contacts of one app account in the
 * Android contacts provider in step, in both directions. SynchronizeContacts pushes the table out:
 * it deletes raw contacts that have no matching row, then parses every stored vCard and rebuilds
 * its raw contact through ContactOperations, applied with ApplyBatch. SynchronizeClientChanges
 * pulls edits back: for each dirty raw contact it merges provider data into the stored vCard, or a
 * new one, and writes it to the Contact table. The two sides are linked by one UUID, kept as the
 * raw contact's source id in text form and as the table's id column in byte form. Both entry
 * points set _contentResolver and ensure _account before anything else, and the other methods
 * depend on those two fields.
 */
package dravaria.android.aMobis.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import dravaria.android.R;
import dravaria.android.aMobis.contacts.ContactOperations.AddressInfo;
import dravaria.android.aMobis.contacts.ContactOperations.CompanyInfo;
import dravaria.android.aMobis.contacts.ContactOperations.DataQuery;
import dravaria.android.aMobis.contacts.ContactOperations.NameInfo;
import dravaria.android.aMobis.contacts.ContactOperations.PhoneInfo;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.MobisSQLiteDatabase;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.UserData;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.BirthdayFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.NoteFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.features.TitleFeature;
import net.sourceforge.cardme.vcard.features.URLFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.BirthdayType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FormattedNameType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;

public class ContactsHandler {
	public static String TAG = "mobis_ContactsHandler";

	/**
	 * Assigned only at the start of the two Synchronize methods. GetRawContactId,
	 * GetRawContactList, InsertUpdateContact and ApplyBatch read it, so they need one of those
	 * methods to have run first.
	 */
	ContentResolver _contentResolver;
	/**
	 * Filled by GetAccount and never reset to null by it. It stays null only while no account with
	 * the configured name exists, and the Synchronize methods return early in that case.
	 */
	Account _account;

	/**
	 * Only its sync object name is used here, as the key Controller uses to return the DBHandler
	 * for the contact tables.
	 */
	SyncObjectMosys _syncObjectMosys;

	public static final String TABLE_NAME_CONTACT = "Contact";
	public static final String TABLE_NAME_CONTACT_DIRECTORY = "ContactDirectory";
	/**
	 * Holds the contact UUID in byte form (UUIDHelper.UUIDToByteArray). Queries therefore match it
	 * with a hex blob literal X'...' instead of a plain string.
	 */
	public static final String COLUMN_NAME_CONTACT_ID = "id";
	public static final String COLUMN_NAME_CONTACT_VCARD = "vcard";
	public static final String COLUMN_NAME_CONTACT_DISPLAY_NAME = "display_name";
	public static final String COLUMN_NAME_CONTACT_DIRECTORY_CONTACT_ID = "contact_id";
	public static final String COLUMN_NAME_CONTACT_DIRECTORY_USER_ID = "user_id";

	public ContactsHandler(SyncObjectMosys syncObjectMosys) {
		_syncObjectMosys = syncObjectMosys;
	}

	/**
	 * The second lookup after CreateAccount reloads _account from the account manager. If creation
	 * fails, _account stays null and callers stop there.
	 */
	public void EnsureAccount() {
		GetAccount();

		if (_account == null) {
			CreateAccount();
		}

		GetAccount();
	}

	/**
	 * Matches on the name only, not the account type, and keeps the first match. If nothing
	 * matches, _account keeps whatever value it had before.
	 */
	public void GetAccount() {
		AccountManager accountManager = AccountManager.get(Controller.get());
		String accountName = Controller.get().getString(R.string.ACCOUNT_NAME);

		Account[] accounts = accountManager.getAccounts();

		for (Account acc : accounts) {
			if (acc.name.equals(accountName)) {
				_account = acc;
				break;
			}
		}
	}

	/**
	 * The account name also serves as the password, and no user data is attached.
	 * addAccountExplicitly returns false when the account cannot be added. EnsureAccount ignores
	 * that result and checks _account instead.
	 */
	public boolean CreateAccount() {
		String accountName = Controller.get().getString(R.string.ACCOUNT_NAME);
		String accountType = Controller.get().getString(R.string.ACCOUNT_TYPE);
		Account newAccount = new Account(accountName, accountType);
		AccountManager accountManager = AccountManager.get(Controller.get());

		return accountManager.addAccountExplicitly(newAccount, accountName,
				null);
	}

	/**
	 * Pulls provider-side edits into the database. Every dirty raw contact of the account is
	 * turned into a vCard, which is updated in place or inserted together with a ContactDirectory
	 * row. Its dirty flag is then cleared through the same batch of operations.
	 */
	public void SynchronizeClientChanges() {
		_contentResolver = Controller.get().getContentResolver();

		EnsureAccount();

		if (_account == null) {
			return;
		}

		DBHandler databaseHandler = Controller.get().getDBHandler(
				_syncObjectMosys.get_syncObjectName());

		if (databaseHandler == null) {
			return;
		}

		MobisSQLiteDatabase db = databaseHandler.getDB();
		if (db == null) {
			return;
		}

		// Besides listing dirty contacts, this call gives raw contacts without a source id a fresh
		// UUID and writes it into the provider. Every key here is therefore a UUID the provider
		// now holds.
		HashMap<UUID, Long> localContactHashMap = GetUpdatedContactList();
		for (Map.Entry<UUID, Long> item : localContactHashMap.entrySet()) {
			Controller.logMessageInternal(LogLevelInternal.Info, TAG,
					"Contact update found: " + item.getKey(), TAG
							+ ".SynchronizeClientChanges()");

			// Fetch ContentProvider Data
			ContactOperations contactOperations = new ContactOperations(
					_contentResolver);
			// The operations built below, including ResetDirty, must target the existing raw
			// contact and not create a new one.
			contactOperations.setNewContact(false);
			contactOperations.setRawContactId(item.getValue());

			// The id column holds bytes, so the UUID is matched through a hex blob literal that
			// ToQueryString provides.
			String query = COLUMN_NAME_CONTACT_ID + " = X'"
					+ UUIDHelper.ToQueryString(item.getKey()) + "'";
			Cursor cursor = db.query(TABLE_NAME_CONTACT, new String[] {
					COLUMN_NAME_CONTACT_ID, COLUMN_NAME_CONTACT_VCARD,
					COLUMN_NAME_CONTACT_DISPLAY_NAME }, query, null, null,
					null, null);

			// Get own VCard
			VCard ownVCard = null;
			VCardEngine vCardEngine = new VCardEngine();
			try {
				// Only the first row is read. A missing row and a row whose vCard fails to parse
				// both leave ownVCard null, and both take the insert path further down.
				if (cursor.moveToNext()) {
					String vCardDisplayName = cursor.getString(2);
					String vCardString = cursor.getString(1);
					try {
						ownVCard = vCardEngine.parse(vCardString);
					} catch (Exception ex) {
						Controller.logMessageInternal(LogLevelInternal.Error,
								TAG, "Error processing VCard ["
										+ vCardDisplayName + " ("
										+ item.getKey() + ")]",
								StringHelpers.StacktraceToString(ex));
					}
				}
			} finally {
				cursor.close();
			}

			// Decides the branch at the write-back: true inserts new Contact and ContactDirectory
			// rows, false updates the existing Contact row.
			boolean createOwnVCard = (ownVCard == null);
			if (createOwnVCard) {
				ownVCard = new VCardImpl();
				ownVCard.setVersion(new VersionType(VCardVersion.V3_0));
			}

			// Set VCard Contents
			HashMap<Long, NameInfo> nameInfo = contactOperations.getName();
			HashMap<Long, AddressInfo> addressInfo = contactOperations
					.getAddresses();
			HashMap<Long, PhoneInfo> phoneInfo = contactOperations.getPhones();
			HashMap<Long, CompanyInfo> companyInfo = contactOperations
					.getCompanyInfo();
			HashMap<Long, String> emails = contactOperations.getEmails();
			HashMap<Long, String> birthday = contactOperations.getBirthday();
			HashMap<Long, String> notes = contactOperations.getNotes();
			HashMap<Long, String> urls = contactOperations.getUrls();

			// Starting from the stored N property matters only when the provider has no name row.
			// In that case the old name is left as it was.
			NameFeature nameFeature = ownVCard.getName();
			if (nameFeature == null) {
				nameFeature = new NameType();
			}

			// The loop reads only values, so when there are several name rows, the one iterated
			// last overwrites the others. HashMap iteration order is not defined.
			for (Map.Entry<Long, NameInfo> ni : nameInfo.entrySet()) {
				NameInfo ninfo = ni.getValue();

				nameFeature.setGivenName(ninfo.GivenName);

				nameFeature.setFamilyName(ninfo.FamilyName);

				nameFeature.clearAdditionalNames();
				// Space-separated parts become separate vCard values. For example, "Anna Maria"
				// gives the additional names "Anna" and "Maria", and BuildStringFromIterator later
				// joins them back into "Anna Maria".
				if (!StringHelpers.IsNullOrEmpty(ninfo.MiddleName)) {
					Vector<String> values = StringHelpers.splitString(
							ninfo.MiddleName, ' ');
					for (String value : values) {
						nameFeature.addAdditionalName(value);
					}
				}

				nameFeature.clearHonorificPrefixes();
				if (!StringHelpers.IsNullOrEmpty(ninfo.NamePrefix)) {
					Vector<String> values = StringHelpers.splitString(
							ninfo.NamePrefix, ' ');
					for (String value : values) {
						nameFeature.addHonorificPrefix(value);
					}
				}

				nameFeature.clearHonorificSuffixes();
				if (!StringHelpers.IsNullOrEmpty(ninfo.NameSuffix)) {
					Vector<String> values = StringHelpers.splitString(
							ninfo.NameSuffix, ' ');
					for (String value : values) {
						nameFeature.addHonorificSuffix(value);
					}
				}

				// FN is rebuilt from given and family name and then trimmed. For example, "Jo" and
				// "Lee" give "Jo Lee", and "Jo" with an empty family name gives "Jo".
				ownVCard.setFormattedName(new FormattedNameType((ninfo.GivenName
						+ " " + ninfo.FamilyName).trim()));

				ownVCard.setName(nameFeature);
			}

			// A contact without a name row, e.g. only a phone number, still gets the N and FN
			// that a 3.0 vCard needs to be written.
			if (ownVCard.getName() == null) {
				ownVCard.setName(nameFeature);
			}
			if (ownVCard.getFormattedName() == null) {
				ownVCard.setFormattedName(new FormattedNameType(""));
			}

			// Address Info
			ownVCard.clearAddresses();
			for (Map.Entry<Long, AddressInfo> ai : addressInfo.entrySet()) {
				AddressInfo ainfo = ai.getValue();

				AddressFeature addressFeature = new AddressType();
				addressFeature.setStreetAddress(ainfo.Street);
				addressFeature.setPostOfficeBox(ainfo.PoBox);
				addressFeature.setLocality(ainfo.City);
				addressFeature.setRegion(ainfo.Region);
				addressFeature.setPostalCode(ainfo.PostCode);
				addressFeature.setCountryName(ainfo.Country);

				// Only home and work are mapped. Any other postal type gets no parameter, and
				// InsertUpdateContact reads that back as TYPE_OTHER.
				if (ainfo.AddrType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
					addressFeature
							.addAddressParameterType(AddressParameterType.HOME);
				}

				if (ainfo.AddrType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
					addressFeature
							.addAddressParameterType(AddressParameterType.WORK);
				}

				ownVCard.addAddress(addressFeature);
			}

			ownVCard.clearTelephoneNumbers();
			for (Map.Entry<Long, PhoneInfo> pi : phoneInfo.entrySet()) {
				PhoneInfo pinfo = pi.getValue();

				TelephoneFeature telephoneFeature = new TelephoneType();
				telephoneFeature.setTelephone(pinfo.PhoneNumber);

				// This mapping mirrors the reverse logic in InsertUpdateContact, so types survive
				// a round trip. For example, TYPE_MOBILE becomes CELL+HOME and is read back as
				// home and then cell, giving TYPE_MOBILE again. Types not listed here get no
				// parameter and return as TYPE_OTHER.
				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.HOME);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.WORK);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.FAX);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.WORK);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.FAX);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.HOME);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.PREF);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.CELL);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.WORK);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.CELL);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.HOME);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.PAGER);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.WORK);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.PAGER);
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.HOME);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.CAR);
				}

				if (pinfo.PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_ISDN) {
					telephoneFeature
							.addTelephoneParameterType(TelephoneParameterType.ISDN);
				}

				ownVCard.addTelephoneNumber(telephoneFeature);
			}

			// Company Info
			for (Map.Entry<Long, CompanyInfo> ci : companyInfo.entrySet()) {
				CompanyInfo cinfo = ci.getValue();

				TitleFeature titleFeature = null;
				if (ownVCard.hasTitle()) {
					titleFeature = ownVCard.getTitle();
				} else {
					titleFeature = new TitleType();
				}

				// The title is overwritten by every company row, even when that row has no title.
				titleFeature.setTitle(cinfo.Title);
				ownVCard.setTitle(titleFeature);

				// The provider's company name replaces the first organization value, and the old
				// values after it are kept. For example, a stored "Old;Sales;East" with company
				// "New" becomes "New;Sales;East".
				OrganizationFeature organizationFeature = new OrganizationType();
				organizationFeature.addOrganization(cinfo.CompanyName);
				if (ownVCard.hasOrganizations()) {
					Iterator<String> organizations = ownVCard
							.getOrganizations().getOrganizations();
					int i = 0;
					while (organizations.hasNext()) {
						String organization = organizations.next();
						if (i > 0) {
							organizationFeature.addOrganization(organization);
						}
						i++;
					}
				}
				ownVCard.setOrganizations(organizationFeature);
			}

			// Emails with the same address in several provider rows are each added, because the
			// map keys are row ids and not addresses.
			ownVCard.clearEmails();
			for (Map.Entry<Long, String> email : emails.entrySet()) {
				EmailFeature emailFeature = new EmailType();
				emailFeature.setEmail(email.getValue());
				ownVCard.addEmail(emailFeature);
			}

			ownVCard.clearURLs();
			for (Map.Entry<Long, String> url : urls.entrySet()) {
				URLFeature urlFeature = new URLType();
				urlFeature.setRawURL(url.getValue());
				ownVCard.addURL(urlFeature);
			}

			ownVCard.clearNotes();
			for (Map.Entry<Long, String> note : notes.entrySet()) {
				NoteFeature noteFeature = new NoteType();
				noteFeature.setNote(note.getValue());
				ownVCard.addNote(noteFeature);
			}

			for (Map.Entry<Long, String> nbday : birthday.entrySet()) {
				BirthdayFeature birthdayFeature = null;
				if (ownVCard.hasBirthday()) {
					birthdayFeature = ownVCard.getBirthDay();
				} else {
					birthdayFeature = new BirthdayType();
				}

				// "yy" takes a four-digit year literally when parsing, so "1985-03-12" written by
				// InsertUpdateContact comes back as 1985. UTC on both sides keeps the date from
				// shifting by a day. The ParsePosition overload returns null for unparsable text
				// instead of throwing.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");

				try {
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					birthdayFeature.setBirthday(dateFormat.parse(
							nbday.getValue(), new ParsePosition(0)));

					ownVCard.setBirthday(birthdayFeature);
				} catch (Exception ex) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG,
							"Error while setting Birthday. " + ex.getMessage(),
							StringHelpers.StacktraceToString(ex));
				}
			}

			// The whole card is serialized again on every change. The update path rewrites only
			// the vcard column, so display_name keeps the value it was given at insert.
			VCardWriter writer = new VCardWriter();
			writer.setVCard(ownVCard);
			String ownVCardString = writer.buildVCardString();

			ContentValues ownValues = new ContentValues();
			ownValues.put(COLUMN_NAME_CONTACT_VCARD, ownVCardString);
			// The id is written in the same byte form that SynchronizeContacts later reads back
			// with ByteArrayToUUID.
			if (createOwnVCard) {
				ownValues.put(COLUMN_NAME_CONTACT_ID,
						UUIDHelper.UUIDToByteArray(item.getKey()));
				ownValues.put(COLUMN_NAME_CONTACT_DISPLAY_NAME, ownVCard
						.getFormattedName().getFormattedName());
				db.insert(TABLE_NAME_CONTACT, null, ownValues);

				// add to ContactDirectory
				ContentValues directoryValues = new ContentValues();
				// The directory row ties the new contact to the current user. Without user data,
				// the row is inserted with only contact_id.
				UserData ud = Controller.get().userData_getUD();
				if (ud != null) {
					directoryValues.put(COLUMN_NAME_CONTACT_DIRECTORY_USER_ID,
							ud.get_userID());
				}
				directoryValues.put(COLUMN_NAME_CONTACT_DIRECTORY_CONTACT_ID,
						UUIDHelper.UUIDToByteArray(item.getKey()));
				db.insert(TABLE_NAME_CONTACT_DIRECTORY, null, directoryValues);
			} else {
				db.update(TABLE_NAME_CONTACT, ownValues, COLUMN_NAME_CONTACT_ID
						+ "=X'" + UUIDHelper.ToQueryString(item.getKey()) + "'",
						null);
			}

			// Reset 'dirty' flag for record.
			contactOperations.ResetDirty(contactOperations.getRawContactId());

			// Do Work
			ApplyBatch(contactOperations.getOperationsList());
		}
	}

	/**
	 * Pushes the database to the provider. It first deletes the account's raw contacts whose UUID
	 * has no Contact row, then rewrites a raw contact for every row, whether or not that row has
	 * changed.
	 */
	public void SynchronizeContacts() {
		_contentResolver = Controller.get().getContentResolver();

		EnsureAccount();

		if (_account == null) {
			return;
		}

		DBHandler databaseHandler = Controller.get().getDBHandler(
				_syncObjectMosys.get_syncObjectName());

		if (databaseHandler == null) {
			return;
		}

		MobisSQLiteDatabase db = databaseHandler.getDB();
		if (db == null) {
			return;
		}

		// Collect existing Contacts
		Vector<UUID> existingContacts = new Vector<UUID>();
		// The ids are collected first, so deletions are decided before any contact is inserted or
		// updated.
		Cursor contactsCursor = db.query(TABLE_NAME_CONTACT,
				new String[] { COLUMN_NAME_CONTACT_ID }, null, null, null,
				null, null);

		try {
			while (contactsCursor.moveToNext()) {
				UUID identifier = UUIDHelper.ByteArrayToUUID(contactsCursor
						.getBlob(0));
				existingContacts.add(identifier);
			}
		} finally {
			contactsCursor.close();
		}

		// Raw contacts whose source id fails to parse are missing from this map, so they are never
		// deleted below.
		HashMap<UUID, Long> contentProviderContacts = GetRawContactList();

		// Delete unsynced Contacts
		Vector<Long> deleteRawContacts = new Vector<Long>();
		// Vector.contains is a linear scan, so this step costs rows times raw contacts
		// comparisons.
		for (Map.Entry<UUID, Long> item : contentProviderContacts.entrySet()) {
			if (!existingContacts.contains(item.getKey())) {
				deleteRawContacts.add(item.getValue());
			}
		}
		// Deletions are gathered first and then run outside the map loop, each one as its own
		// single-operation batch.
		for (Long item : deleteRawContacts) {
			DeleteContact(item);
		}

		// Alle Datenbank Contacts durchlaufen
		Cursor cursor = db.query(TABLE_NAME_CONTACT, new String[] {
				COLUMN_NAME_CONTACT_ID, COLUMN_NAME_CONTACT_VCARD,
				COLUMN_NAME_CONTACT_DISPLAY_NAME }, null, null, null, null,
				null);

		try {
			// Each row is handled on its own. A vCard that fails to parse is logged and skipped,
			// and the remaining rows still sync.
			while (cursor.moveToNext()) {
				UUID identifier = UUIDHelper.ByteArrayToUUID(cursor.getBlob(0));
				String vCardString = cursor.getString(1);
				String vCardDisplayName = cursor.getString(2);
				try {
					VCardEngine vCardEngine = new VCardEngine();
					VCard vCard = vCardEngine.parse(vCardString);
					if (vCard != null) {
						InsertUpdateContact(identifier, vCard, vCardDisplayName);
					}
				} catch (Exception ex) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG,
							"Error processing VCard [" + vCardDisplayName
									+ " (" + identifier + ")]",
							StringHelpers.StacktraceToString(ex));
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Looks up the raw contact whose source id equals the UUID text, limited to this account
	 * through the URI parameters. It returns the first matching row's id, or -1 when there is none
	 * or the query returns null.
	 */
	public long GetRawContactId(UUID identifier) {
		Uri rawContactUri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, _account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, _account.type)
				.build();

		Cursor c = _contentResolver.query(rawContactUri,
				DataQuery.PROJECTION_RAWCONTACT, "sourceid=?", new String[] { identifier
						.toString() }, null);

		try {
			if ((c != null) && (c.moveToNext())) {
				return c.getLong(c.getColumnIndex(RawContacts._ID));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return -1;
	}

	/**
	 * Maps the UUID parsed from each raw contact's source id to its raw contact id. If two raw
	 * contacts share a source id, the later row replaces the earlier one. Rows whose id throws
	 * IllegalArgumentException are logged and left out.
	 */
	public HashMap<UUID, Long> GetRawContactList() {
		HashMap<UUID, Long> result = new HashMap<UUID, Long>();
		Uri rawContactUri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, _account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, _account.type)
				.build();

		Cursor c = _contentResolver.query(rawContactUri, null, null, null, null);

		try {
			if (c != null) {
				while (c.moveToNext()) {
					long rawId = c.getLong(c
							.getColumnIndex(RawContacts._ID));
					String sync1Id = c.getString(c
									.getColumnIndex(RawContacts.SOURCE_ID));

					try {
						result.put(UUIDHelper.StringToUUID(sync1Id), rawId);
					} catch (IllegalArgumentException ex) {
						Controller.logMessageInternal(
								LogLevelInternal.Warn,
								TAG,
								"Error parsing Sync1 ID [" + sync1Id
										+ "].",
								StringHelpers.StacktraceToString(ex));
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Collects the account's dirty raw contacts. Those that already have a source id are keyed by
	 * its UUID. Those without one get a random UUID, which is written back as their source id
	 * before they join the result.
	 */
	private HashMap<UUID, Long> GetUpdatedContactList() {
		HashMap<UUID, Long> result = new HashMap<UUID, Long>();
		HashMap<UUID, Long> newRawContacts = new HashMap<UUID, Long>();
		Uri rawContactUri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, _account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, _account.type)
				.build();

		Cursor c = _contentResolver.query(rawContactUri, null,
				RawContacts.DIRTY + " = 1", null, null);

		try {
			if (c != null) {
				while (c.moveToNext()) {
					long rawId = c.getLong(c
							.getColumnIndex(RawContacts._ID));
					String sync1Id = c.getString(c
							.getColumnIndex(RawContacts.SOURCE_ID));

					if (StringHelpers.IsNullOrEmpty(sync1Id)) {
						newRawContacts.put(UUID.randomUUID(), rawId);
					} else {
						try {
						result.put(UUIDHelper.StringToUUID(sync1Id), rawId);
						} catch (IllegalArgumentException ex) {
							Controller.logMessageInternal(
									LogLevelInternal.Warn,
									TAG,
									"Error parsing Sync1 ID [" + sync1Id
											+ "].",
									StringHelpers.StacktraceToString(ex));
						}
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Handle new RawContacts
		for (Map.Entry<UUID, Long> rawContact : newRawContacts.entrySet()) {
			ContactOperations contactOp = new ContactOperations(_contentResolver);
			contactOp.setNewContact(false);
			contactOp.setRawContactId(rawContact.getValue());
			// The UUID is stored in the provider at once, in its own batch. That way the Contact
			// row inserted later under the same id matches this raw contact, and
			// SynchronizeContacts will not delete it.
			contactOp.UpdateForeignKey(rawContact.getValue(), rawContact.getKey().toString());
			ApplyBatch(contactOp.getOperationsList());

			result.put(rawContact.getKey(), rawContact.getValue());
		}

		return result;
	}

	/**
	 * Builds a full set of operations from the vCard and applies them in one batch at the end.
	 * When a raw contact with this UUID exists, the operations target it; otherwise
	 * ContactOperations keeps its default new-contact state. Any exception skips the whole
	 * contact, because nothing is applied before the last step.
	 */
	public void InsertUpdateContact(UUID identifier, VCard vCard,
			String vCardDisplayName) {
		try {
			// Fetch ContentProvider Data
			ContactOperations contactOperations = new ContactOperations(
					_contentResolver);

			long rawcontactId = GetRawContactId(identifier);
			if (rawcontactId != -1) {
				contactOperations.setNewContact(false);
				contactOperations.setRawContactId(rawcontactId);
			}

			contactOperations.insertContact(_account.name,
					_account.type, identifier.toString());

			// A card without an N property throws here. The exception is caught below, so that
			// contact is skipped.
			contactOperations.insertName(vCardDisplayName, vCard
					.getName().getGivenName(), vCard.getName().getFamilyName(),
					BuildStringFromIterator(vCard.getName().getAdditionalNames()),
					BuildStringFromIterator(vCard.getName()
							.getHonorificPrefixes()), BuildStringFromIterator(vCard.getName()
							.getHonorificSuffixes()));

			if (vCard.hasTelephoneNumbers()) {

				for (Iterator<TelephoneFeature> iter = vCard
						.getTelephoneNumbers(); iter.hasNext();) {
					TelephoneFeature tf = iter.next();

					// without an explicit home type, numbers count as work numbers
					boolean isHomeType = false;
					int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

					// Two passes are used so that parameter order does not matter. The first pass
					// settles home or work, and the second picks the specific kind using that
					// choice. For example, "CELL,HOME" and "HOME,CELL" both give TYPE_MOBILE.
					// Within one pass, a later match overwrites an earlier one. Without any
					// parameters the type stays TYPE_OTHER.
					if (tf.hasTelephoneParameterTypes()) {

						for (Iterator<TelephoneParameterType> nti = tf
								.getTelephoneParameterTypes(); nti.hasNext();) {
							TelephoneParameterType ntft = nti.next();
							String l1t = ntft.getType().toLowerCase();

							if (l1t.equals("work")) {
								phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
								isHomeType = false;
							}

							if (l1t.equals("home")) {
								phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
								isHomeType = true;
							}
						}

						for (Iterator<TelephoneParameterType> nti = tf
								.getTelephoneParameterTypes(); nti.hasNext();) {
							TelephoneParameterType ntft = nti.next();

							String l1t = ntft.getType().toLowerCase();

							if (l1t.equals("fax")) {
								phoneType = (isHomeType ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
										: ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
							}

							if (l1t.equals("pref")) {
								phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
							}

							if (l1t.equals("cell")) {
								phoneType = (isHomeType ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
										: ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
							}

							if (l1t.equals("pager")) {
								phoneType = (isHomeType ? ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
										: ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER);
							}

							if (l1t.equals("car")) {
								phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
							}

							if (l1t.equals("isdn")) {
								phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
							}
						}
					}

					contactOperations.insertPhone(phoneType, tf
							.getTelephone());

				}

			}

			if (vCard.hasAddresses()) {
				for (Iterator<AddressFeature> iterAddr = vCard.getAddresses(); iterAddr
						.hasNext();) {
					AddressFeature af = iterAddr.next();

					int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

					// only the first address parameter type is evaluated
					if (af.hasAddressParameterTypes()) {

						Iterator<AddressParameterType> iterAddrParam = af
								.getAddressParameterTypes();
						if (iterAddrParam.hasNext()) {
							AddressParameterType apt = iterAddrParam.next();
							String l1pt = apt.getType().toLowerCase();

							if (l1pt.equals("home")) {
								addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
							}

							if (l1pt.equals("work")) {
								addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
							}
						}

					}

					contactOperations.insertAddress(addressType, af
							.getStreetAddress(), af.getPostOfficeBox(), af
							.getLocality(), af.getRegion(), af.getPostalCode(),
							af.getCountryName());
				}
			}

			OrganizationFeature of = null;
			TitleFeature tf = null;

			// Company info is written only when both ORG and TITLE exist. Only the first
			// organization value is used, so extra units are kept only on the vCard side.
			if (vCard.hasOrganizations() && vCard.hasTitle()) {
				of = vCard.getOrganizations();
				tf = vCard.getTitle();

				if (of.hasOrganizations() && tf.hasTitle()) {
					contactOperations.insertCompanyInfo(of
							.getOrganizations().next(), tf.getTitle());
				}
			}

			if (vCard.hasEmails()) {
				for (Iterator<EmailFeature> ief = vCard.getEmails(); ief
						.hasNext();) {
					EmailFeature ef = ief.next();
					// Email entries without a value are skipped and produce no data row.
					if (ef.hasEmail()) {
						contactOperations.insertEmail(ef
								.getEmail());
					}
				}
			}

			if (vCard.hasBirthday()) {

				BirthdayFeature bft = vCard.getBirthDay();
				Calendar cal = bft.getBirthday();

				// Example: a birthday of 12 March 1985 is written as "1985-03-12" in UTC, the format
				// SynchronizeClientChanges parses back.
				SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
				outFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				contactOperations.insertBirthday(outFormat
						.format(cal.getTime()));
			}

			if (vCard.hasNotes()) {
				for (Iterator<NoteFeature> ief = vCard.getNotes(); ief
						.hasNext();) {
					contactOperations.insertNote(ief.next()
							.getNote());
				}
			}

			if (vCard.hasURLs()) {
				for (Iterator<URLFeature> ief = vCard.getURLs(); ief.hasNext();) {
					contactOperations.insertUrl(ief.next()
							.getRawURL());
				}
			}

			// Runs after every insert call, so the operations it adds join the same list applied
			// below.
			contactOperations.checkDeletes();

			ApplyBatch(contactOperations.getOperationsList());

		} catch (Exception ex) {

			Controller.logMessageInternal(LogLevelInternal.Error, TAG,
					"Error in performSync. " + ex.getMessage(),
					StringHelpers.StacktraceToString(ex));

		}
	}

	/**
	 * Marking the caller as a sync adapter makes the provider remove the raw contact itself,
	 * instead of only flagging it as deleted for a later sync.
	 */
	private void DeleteContact(long rawContactId) {
		Uri deleteUri = ContentUris
				.withAppendedId(RawContacts.CONTENT_URI, rawContactId)
				.buildUpon()
				.appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		batch.add(ContentProviderOperation.newDelete(deleteUri).build());

		ApplyBatch(batch);
	}

	/**
	 * A null or empty list skips the provider call. RemoteException and
	 * OperationApplicationException are logged, not rethrown, so callers continue with the next
	 * contact. The returned results are not checked.
	 */
	private void ApplyBatch(ArrayList<ContentProviderOperation> ops) {
		try {
			if ((ops != null) && (ops.size() != 0)) {
				ContentProviderResult[] cp = _contentResolver.applyBatch(
						ContactsContract.AUTHORITY, ops);

				if (cp != null) {
					for (ContentProviderResult result : cp) {
						// results are not evaluated
					}
				}
			}
		} catch (RemoteException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG,
					"RemoteException.", StringHelpers.StacktraceToString(e));
		} catch (OperationApplicationException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG,
					"OperationApplicationException.",
					StringHelpers.StacktraceToString(e));
		}
	}

	/**
	 * Joins the values with single spaces, for example ["Dr.", "med."] gives "Dr. med.". A null or
	 * empty iterator gives "".
	 */
	private String BuildStringFromIterator(Iterator<String> strings) {
		String result = "";

		if (strings != null) {
			int index = 0;
			while (strings.hasNext()) {
				result += (index > 0 ? " " : "") + strings.next();
				index++;
			}
		}

		return result;
	}
}
