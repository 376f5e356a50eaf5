package dravaria.android.aMobis.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class that creates ContractProviderOperations to Insert and Update Contact Data.
 * It can also check if Contact Fields already exist with an identical data.
 */
public class ContactOperations {

    /**
     * A List of ContentProviderOperations
     */
    private ArrayList<ContentProviderOperation> _ops;

    /**
     * Used only to read stored rows. All writes are collected in _ops and left to the caller to
     * apply.
     */
    private ContentResolver _contentResolver;
    /**
     * Row id in RawContact Table.
     */
    private long _rawContactId;
    /**
     * If Contact is an new Contact.
     */
    private boolean _newContact;
    /**
     * index of inserted RawContact
     */
    private int _rawContactBackReference;

    /**
     * Values reported since Clear. checkDeletes keeps stored rows equal to one of them and deletes
     * the rest.
     */
    private ArrayList<String> _newEmails;

    private ArrayList<String> _newUrls;

    private ArrayList<PhoneInfo> _newPhones;

    private ArrayList<AddressInfo> _newAddresses;

    private CompanyInfo _newCompanyInfo;

    private String _newBirthday;

    private ArrayList<String> _newNotes;

    /**
     * Creates an empty operation set that queries through the given ContentResolver.
     */
    public ContactOperations(ContentResolver contentResolver) {
        this._contentResolver = contentResolver;
        this._ops = new ArrayList<ContentProviderOperation>();
        // -1 means no stored raw contact, and queries with it match no rows.
        this._rawContactId = -1;
        this._newContact = true;
        this._rawContactBackReference = 0;
        this._newEmails = new ArrayList<String>();
        this._newUrls = new ArrayList<String>();
        this._newPhones = new ArrayList<PhoneInfo>();
        this._newAddresses = new ArrayList<AddressInfo>();
        this._newCompanyInfo = null;
        this._newBirthday = null;
        this._newNotes = new ArrayList<String>();
    }

    /**
     * Returns the live list, not a copy. Clear empties this same list.
     */
    public ArrayList<ContentProviderOperation> getOperationsList() {
        return _ops;
    }

    public boolean isNewContact() {
        return _newContact;
    }

    /**
     * Setting false makes every insert*, check* and checkDeletes* method work against the stored
     * rows of getRawContactId(), so that id must be set as well. Left at -1, queries find nothing
     * and inserts carry RAW_CONTACT_ID -1.
     */
    public void setNewContact(boolean v) {
        _newContact = v;
    }

    public long getRawContactId() {
        return _rawContactId;
    }

    public void setRawContactId(long rawContactId) {
        this._rawContactId = rawContactId;
    }

    /**
     * Restores the constructor state so the instance can serve the next contact.
     */
    public void Clear() {
        this._ops.clear();
        this._rawContactId = -1;
        this._newContact = true;
        this._rawContactBackReference = 0;
        this._newEmails.clear();
        this._newUrls.clear();
        this._newPhones.clear();
        this._newAddresses.clear();
        this._newCompanyInfo = null;
        this._newBirthday = null;
        this._newNotes.clear();

    }

    /**
     * Create a ContentProviderOperation that inserts a data row for the current rawContact
     *  makes a Builder based on the assumption that the the caller will use a back reference to
     *  set the rawContactId.
     */
    public ContentProviderOperation.Builder CreateDataInsert() {
        // For a new contact the raw contact id is not known until the batch runs, so it is read
        // from the result at _rawContactBackReference. For an existing contact _rawContactId is
        // written directly. If insertContact was never called, the back reference stays 0 and
        // points at whatever operation is first in _ops.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // new contact ?
        if (this.isNewContact())
            builder.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, _rawContactBackReference);
        else
            builder.withValue(ContactsContract.Contacts.Data.RAW_CONTACT_ID, _rawContactId);
        return builder;
    }

    /**
     * Create a ContentProviderOperation that updates column's Data row
     */
    public ContentProviderOperation.Builder CreateDataUpdate(long columnId) {
        // The sync adapter flag marks the change as coming from the sync adapter, so the provider
        // does not mark the raw contact dirty for it.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // The row is chosen by Data._ID alone, with no raw contact or mimetype check. columnId
        // must come from a query on this raw contact.
        String selection = ContactsContract.Data._ID + "=?";
        builder.withSelection(selection, new String[]{String.valueOf(columnId)});
        return builder;
    }

    /**
     * Create a ContentProviderOperation that deletes column's Data row
     */
    public ContentProviderOperation.Builder CreateDataDelete(long columnId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // As with updates, only Data._ID selects the row to delete.
        String selection = ContactsContract.Data._ID + "=?";
        builder.withSelection(selection, new String[]{String.valueOf(columnId)});
        return builder;
    }

    /**
     * Returns Insert- or Update-Builder depending on check value
     */
    public ContentProviderOperation.Builder CreateDataCommand(CheckResult check) {
        // Only an existing contact updates in place. For email, url, note, phone and address, the
        // check methods report Exists only together with UpToDate, so those kinds never reach this
        // update. A changed value is inserted as a new row, and the stale row is removed by
        // checkDeletes. Name, birthday and company can report an existing but differing row, and
        // that row is updated here.
        if (!this.isNewContact() && check.Exists) {
            return CreateDataUpdate(check.RowId);
        }
        return CreateDataInsert();
    }

    /**
     * When this RawContactID was updated, reset dirty-flag to RawContact
     */
    public void ResetDirty(long rawContactId) {
        // Applies only to existing contacts. The row is chosen by the parameter, not by
        // _rawContactId.
        if (isNewContact())
            return;
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // Clearing DIRTY stops the raw contact being reported as locally changed after this sync
        // adapter write.
        builder.withValue(ContactsContract.RawContacts.DIRTY, "0");
        String selection = ContactsContract.RawContacts._ID + "=?";
        builder.withSelection(selection, new String[]{String.valueOf(rawContactId)});
        _ops.add(builder.build()); // Add the operation to the list
    }

    /**
     * This function sets a new foreign-key for the given RawContact
     */
    public void UpdateForeignKey(long rawContactId, String newKeyValue) {
        // A new contact already gets its key in insertContact, so nothing is queued for it here.
        if (isNewContact())
            return;
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // SOURCE_ID and SYNC1 carry the same key, as in insertContact, so both stay equal after an
        // update.
        builder.withValue(ContactsContract.RawContacts.SOURCE_ID, newKeyValue);
        builder.withValue(ContactsContract.RawContacts.SYNC1, newKeyValue);
        String selection = ContactsContract.RawContacts._ID + "=?";
        builder.withSelection(selection, new String[]{String.valueOf(rawContactId)});
        _ops.add(builder.build()); // Add the operation to the list
    }

    /**
     * Creates an insert operation to inserts Contact.
     */
    public void insertContact(String accountName, String accountType, String foreignKey) {
        // no new Contact ? maybe an update operation
        if (!this.isNewContact())
            return;
        // Records the index this RawContacts insert will take in _ops, because data inserts built
        // afterwards refer back to it. So for a new contact insertContact must run before any
        // insert* call, and all these operations must go into the same applyBatch. Example: with
        // three operations already queued, the raw contact insert lands at index 3 and each later
        // data row takes its RAW_CONTACT_ID from result 3.
        this._rawContactBackReference = _ops.size();

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        // The foreign key goes into both SOURCE_ID and SYNC1. SELECTION_FOREIGNID looks raw
        // contacts up by SOURCE_ID.
        builder.withValue(ContactsContract.RawContacts.SOURCE_ID, foreignKey);
        builder.withValue(ContactsContract.RawContacts.SYNC1, foreignKey);
        _ops.add(builder.build()); // Add the operation to the list
    }

    /**
     * Creates an insert operation to add a new Name to the current contact
     */
    public void insertName(String displayName, String foreName, String lastName, String middleName, String namePrefix, String nameSuffix) {
        // Names are not added to any list, so no name row is ever removed by checkDeletes.
        // displayName is used for the check only; no DISPLAY_NAME value is written.
        CheckResult check = checkName(new NameInfo(displayName, foreName, lastName, middleName, namePrefix, nameSuffix));
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, foreName);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, namePrefix);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, nameSuffix);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Phone Number to the current contact
     *
     * @param phoneType   One of the following constants:
     *                    Phone.TYPE_HOME
     *                    Phone.TYPE_WORK
     *                    Phone.TYPE_OTHER
     *                    Phone.TYPE_MAIN
     *                    Phone.TYPE_CAR
     *                    Phone.TYPE_WORK_MOBILE
     *                    Phone.TYPE_ASSISTANT
     *                    Phone.TYPE_CALLBACK
     *                    Phone.TYPE_COMPANY_MAIN
     *                    Phone.TYPE_CUSTOM
     *                    Phone.TYPE_FAX_WORK
     *                    Phone.TYPE_FAX_HOME
     *                    Phone.TYPE_ISDN
     *                    Phone.TYPE_MMS
     *                    Phone.TYPE_OTHER_FAX
     *                    Phone.TYPE_PAGER
     *                    Phone.TYPE_RADIO
     *                    Phone.TYPE_TELEX
     * @param phoneNumber The phone number
     */
    public void insertPhone(int phoneType, String phoneNumber) {
        PhoneInfo phoneInfo = new PhoneInfo(phoneType, phoneNumber);
        // Recorded before the check, and even when no operation follows, so that checkDeletesPhone
        // keeps the matching stored row.
        _newPhones.add(phoneInfo);
        CheckResult check = checkPhone(phoneInfo);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Address to the current contact
     *
     * @param addrType Constant one of:
     *                 StructuredPostal.TYPE_HOME
     *                 StructuredPostal.TYPE_WORK
     *                 StructuredPostal.TYPE_OTHER
     *                 StructuredPostal.TYPE_CUSTOM
     */
    public void insertAddress(int addrType, String street, String poBox, String city, String region, String postCode, String country) {
        AddressInfo addressInfo = new AddressInfo(addrType, street, poBox, city, region, postCode, country);
        // Recorded before the check so that checkDeletesAddress keeps the matching stored row.
        _newAddresses.add(addressInfo);
        CheckResult check = checkAddress(addressInfo);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addrType);
            // LABEL is written as empty on every insert or update.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "");
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, poBox);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postCode);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new CompanyInfo to the current contact
     *
     * @param company The Company the contact is employed at
     * @param jobTitle The Job Title of this contact
     */
    public void insertCompanyInfo(String company, String jobTitle) {
        CompanyInfo companyInfo = new CompanyInfo(company, jobTitle);
        // Only the last CompanyInfo since Clear is kept. checkDeletesCompanyInfo deletes the
        // stored row only if this was never called.
        _newCompanyInfo = companyInfo;
        CheckResult check = checkCompanyInfo(companyInfo);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Email to the current contact
     *
     * @param email The Contact's Email
     */
    public void insertEmail(String email) {
        // Recorded before the check so that checkDeletesEmail keeps the matching stored row.
        _newEmails.add(email);
        CheckResult check = checkEmail(email);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
            builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Birthday to the current contact
     *
     * @param birthday The Contact's Birthday
     */
    public void insertBirthday(String birthday) {
        // Only the last birthday since Clear is kept. checkDeletesBirthday deletes the stored row
        // only if this stays null.
        _newBirthday = birthday;
        CheckResult check = checkBirthday(birthday);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Notes to the current contact
     *
     * @param notes The Contact's Notes
     */
    public void insertNote(String notes) {
        // Recorded before the check so that checkDeletesNotes keeps the matching stored row.
        _newNotes.add(notes);
        CheckResult check = checkNotes(notes);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes);
            _ops.add(builder.build());
        }
    }

    /**
     * Creates an insert operation to add a new Url to the current contact
     *
     * @param url The Contact's Url
     */
    public void insertUrl(String url) {
        // Recorded before the check so that checkDeletesUrl keeps the matching stored row.
        _newUrls.add(url);
        CheckResult check = checkUrl(url);
        if (!check.UpToDate) {
            ContentProviderOperation.Builder builder = CreateDataCommand(check);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                    ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
            builder.withValue(ContactsContract.CommonDataKinds.Website.URL, url);
            _ops.add(builder.build());
        }
    }

    /**
     * Generic query, containing (mimetype, data1) values out of content-provider
     * looking for given RawContact.
     *
     * @param columns         Selection of data types
     * @param mimeTypeFilter  Filter for mimetype
     * @param selection       SQL where-Clause
     * @param selectionValues Values for SQL-parameters
     * @return Cursor
     */
    protected Cursor CreateQuery(String columns[], String mimeTypeFilter, String selection, String[] selectionValues) {
        String query = DataQuery.SELECTION_WITH_MIMETYPE + " AND " + selection;
        String[] values = new String[selectionValues.length + 2];
        // The first two values fill the two placeholders of SELECTION_WITH_MIMETYPE in order: raw
        // contact id, then mimetype. The caller's values follow for the placeholders in its own
        // selection. Example: getBirthday passes one value, giving {rawContactId, Event mimetype,
        // birthday type}. selectionValues must not be null. While _rawContactId is -1 no row
        // matches.
        values[0] = String.valueOf(_rawContactId);
        values[1] = mimeTypeFilter;
        int i = 2;
        for (String item : selectionValues) {
            values[i] = item;
            i++;
        }
        return this._contentResolver.query(ContactsContract.Data.CONTENT_URI, columns,
                query, values, null);

    }

    /**
     * Generic query, containing (mimetype, data1) values out of content-provider
     * looking for given RawContact.
     *
     * @param columns        Selection of data types
     * @param mimeTypeFilter Filter for mimetype
     * @return Cursor
     */
    protected Cursor CreateQuery(String columns[], String mimeTypeFilter) {
        // Binds raw contact id, then mimetype, in the order of SELECTION_WITH_MIMETYPE's
        // placeholders.
        return this._contentResolver.query(ContactsContract.Data.CONTENT_URI, columns,
                DataQuery.SELECTION_WITH_MIMETYPE,
                new String[]{String.valueOf(_rawContactId), mimeTypeFilter}, null);
    }

    /**
     * Returns all E-Mails, related to this RawContact
     * @return a HashTable of columnIds and Values
     */
    public HashMap<Long,String> getEmails() {
        HashMap<Long,String> exisiting = new HashMap<Long, String>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        try {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                String email = c.getString(1);
                exisiting.put(rowId,email);
            }
        }
        finally {
            c.close();
        }
        return exisiting;
    }

    /**
     * Returns all Urls, related to this RawContact
     * @return a HashTable of columnIds and Values
     */
    public HashMap<Long, String> getUrls() {
        HashMap<Long, String> urls = new HashMap<Long, String>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Website.URL},
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        try {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                String url = c.getString(1);
                urls.put(rowId, url);
            }
        }
        finally {
            c.close();
        }
        return urls;
    }

    /**
     * Returns all Notes, related to this RawContact
     * @return a HashTable of columnIds and Values
     */
    public HashMap<Long,String> getNotes() {
        HashMap<Long,String> notes = new HashMap<>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Note.NOTE},
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        try {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                String note = c.getString(1);
                notes.put(rowId,note);
            }
        }
        finally {
            c.close();
        }
        return notes;
    }

    /**
     * Returns all Birthday, related to this RawContact
     * @return a HashTable of columnIds and Values (only one or Zero)
     */
    public HashMap<Long,String> getBirthday() {
        HashMap<Long,String> birthday = new HashMap<>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Event.START_DATE},
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.TYPE + "=?",
                new String[]{String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)});
        // one entry expected
        try {
            // Only the first row the cursor returns is kept. Further birthday rows are neither
            // compared nor deleted.
            while (c.moveToNext()) {
                // 1st column is ContactsContract.Data._ID
                long rowId = c.getLong(0);
                // 2nd column is the event's start date
                String naming = c.getString(1);
                birthday.put(rowId, naming);
                // one entry is sufficient
                break;
            }
        }
        finally {
            c.close();
        }
        return birthday;
    }

    /**
     * Returns all Names, related to this RawContact
     * @return a HashTable of columnIds and Values (only one or Zero)
     */
    public HashMap<Long,NameInfo> getName() {
        HashMap<Long,NameInfo> name = new HashMap<Long, NameInfo>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                        ContactsContract.CommonDataKinds.StructuredName.SUFFIX},
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // one entry expected
        try {
            while (c.moveToNext()) {
                NameInfo nameInfo;
                // 1st column is ContactsContract.Data._ID
                long rowId = c.getLong(0);
                // 2nd column is StructuredName
                String displayName = c.isNull(1)?"":c.getString(1);
                // NULL columns become "", matching how NameInfo treats null fields.
                String givenName = c.isNull(2)?"":c.getString(2);
                String familyName = c.isNull(3)?"":c.getString(3);
                String middleName = c.isNull(4)?"":c.getString(4);
                String namePrefix = c.isNull(5)?"":c.getString(5);
                String nameSuffix = c.isNull(6)?"":c.getString(6);
                nameInfo = new NameInfo(displayName,givenName,familyName,middleName,namePrefix,nameSuffix);
                name.put(rowId, nameInfo);
                // one entry is sufficient
                break;
            }
        }
        finally {
            c.close();
        }
        return name;
    }

    /**
     * Returns all Phones, related to this RawContact
     * @return a HashTable of columnIds and PhoneInfo
     */
    public HashMap<Long,PhoneInfo> getPhones() {
        HashMap<Long,PhoneInfo> phones = new HashMap<Long,PhoneInfo>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        try {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                // Column 2 is the type and column 1 the number, the reverse of the projection
                // order.
                PhoneInfo phoneInfo = new PhoneInfo(c.getInt(2),c.getString(1));
                phones.put(rowId, phoneInfo);
            }
        }
        finally {
            c.close();
        }
        return phones;
    }

    /**
     * Returns all Addresses, related to this RawContact
     * @return a HashTable of columnIds and AddressInfo
     */
    public HashMap<Long,AddressInfo> getAddresses() {
        HashMap<Long,AddressInfo> addresses = new HashMap<Long,AddressInfo>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        try {
            while (c.moveToNext()) {
                long rowId = c.getLong(0);
                // Column 7 is TYPE, placed last in the projection. NULL text columns become "" and
                // so compare equal to null or empty input.
                AddressInfo addressInfo = new AddressInfo(c.getInt(7),
                        c.isNull(1)?"":c.getString(1),
                        c.isNull(2)?"":c.getString(2),
                        c.isNull(3)?"":c.getString(3),
                        c.isNull(4)?"":c.getString(4),
                        c.isNull(5)?"":c.getString(5),
                        c.isNull(6)?"":c.getString(6));
                addresses.put(rowId, addressInfo);
            }
        }
        finally {
            c.close();
        }
        return addresses;
    }

    /**
     * Returns CompanyInfo, related to this RawContact
     * @return a HashTable of columnIds and CompanyInfo
     */
    public HashMap<Long,CompanyInfo> getCompanyInfo() {
        HashMap<Long,CompanyInfo> compInfos = new HashMap<Long,CompanyInfo>();
        Cursor c = CreateQuery(new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.TITLE},
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        try {
            // Reads only the first Organization row. Further rows are ignored here and by
            // checkDeletesCompanyInfo.
            if (c.moveToNext()) {
                long rowId = c.getLong(0);
                CompanyInfo compInfo =
                        new CompanyInfo(c.isNull(1)?"":c.getString(1),
                                        c.isNull(2)?"":c.getString(2));
                compInfos.put(rowId,compInfo);
            }
        }
        finally {
            c.close();
        }
        return compInfos;
    }

    /**
     * Checks whether Email exists for this RawContact (and if it's data1 field is
     * identical to email parameter.
     * @return True, if rawContact has an Email-entry identical to email parameter.
     */
    public CheckResult checkEmail(String email) {
        // new contacts don't have emails and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select all e-mails of this RawContact.  If its values equal
        // to email parameter then it's OK, otherwise update the entry
        HashMap<Long,String> emails = getEmails();
        // email must not be null for an existing contact, since equals is called on it. Only an
        // identical stored address counts. When several rows hold the same address, the one met
        // first in HashMap order is returned.
        for (HashMap.Entry<Long,String> entry : emails.entrySet()) {
            long rowId = entry.getKey();
            boolean match = email.equals(entry.getValue());
            if (match)
                return new CheckResult(true, true, rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether Url exists for this RawContact (and if it's data1 field is
     * identical to url parameter.
     * @return True, if rawContact has an Url-entry identical to url parameter.
     */
    public CheckResult checkUrl(String url) {
        // new contacts don't have urls and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select all urls of this RawContact.  If its values equal
        // to url parameter then it's OK, otherwise update the entry
        HashMap<Long,String> urls = getUrls();
        for (HashMap.Entry<Long,String> entry : urls.entrySet()) {
            long rowId = entry.getKey();
            boolean match = url.equals(entry.getValue());
            if (match)
                return new CheckResult(true, true, rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether Notes exists for this RawContact (and if it's data1 field is
     * identical to notes parameter.
     * @return True, if rawContact has an Notes-entry identical to notes parameter.
     */
    public CheckResult checkNotes(String notes) {
        // new contacts don't have notes and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select all notes of this RawContact.  If its values equal
        // to notes parameter then it's OK, otherwise update the entry
        HashMap<Long,String> notesArr = getNotes();
        for (HashMap.Entry<Long,String> entry : notesArr.entrySet()) {
            long rowId = entry.getKey();
            boolean match = notes.equals(entry.getValue());
            if (match)
                return new CheckResult(true, true, rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether Birthday exists for this RawContact (and if it's data1 field is
     * identical to birthday parameter.
     * @return True, if rawContact has an Birthday entry identical to birthday parameter.
     */
    public CheckResult checkBirthday(String birthday) {
        // new contacts don't have birthday and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select the birthday of this RawContact.  If its value equals
        // to birthday parameter then it's OK, otherwise update the entry
        HashMap<Long,String> birthdayArr = getBirthday();
        // getBirthday returns at most one entry, so the first iteration decides. A stored birthday
        // counts as Exists even when the date differs, which makes CreateDataCommand update that
        // row in place. birthday must not be null for an existing contact, since equals is called
        // on it.
        for (HashMap.Entry<Long,String> entry : birthdayArr.entrySet()) {
            long rowId = entry.getKey();
            boolean match = birthday.equals(entry.getValue());
            boolean exists = true;
            return new CheckResult(exists,match,rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether StructuredName exists for this RawContact (and if it's fields are
     * identical to nameInfo parameter.
     * @return CheckResult, if rawContact has a StructuredName-entry identical to nameInfo parameter.
     */
    public CheckResult checkName(NameInfo nameInfo) {
        // new contacts don't have names and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select the name of this RawContact.  If its values equal
        // to nameInfo parameter then it's OK, otherwise update the entry
        HashMap<Long,NameInfo> nameArr = getName();
        // getName returns at most one entry, so an existing name is always reported as Exists and,
        // if different, is updated in place. NameInfo.equals ignores DisplayName, so a change of
        // display name alone counts as up to date.
        for (HashMap.Entry<Long,NameInfo> entry : nameArr.entrySet()) {
            long rowId = entry.getKey();
            boolean match = nameInfo.equals(entry.getValue());
            boolean exists = true;
            return new CheckResult(exists,match,rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether PhoneNumber exists for this RawContact.
     * @return True, if rawContact has an PhoneNumber-entry identical to phoneInfo parameter.
     */
    public CheckResult checkPhone(PhoneInfo phoneInfo) {
        // new contacts don't have phones and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select all phones of this RawContact.  If its values equal
        // to phoneInfo parameter then it's OK, otherwise update the entry
        HashMap<Long,PhoneInfo> phones = getPhones();
        for (HashMap.Entry<Long,PhoneInfo> entry : phones.entrySet()) {
            long rowId = entry.getKey();
            boolean match = phoneInfo.equals(entry.getValue());
            if (match)
                return new CheckResult(true,true,rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether Address exists for this RawContact.
     * @return True, if rawContact has an Address-entry identical to addressInfo parameter.
     */
    public CheckResult checkAddress(AddressInfo addressInfo) {
        // new contacts don't have addresses and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select all addresses of this RawContact.  If one of its values equals
        // to addressInfo parameter then it's OK, otherwise update the entry
        HashMap<Long,AddressInfo> addresses = getAddresses();
        for (HashMap.Entry<Long,AddressInfo> entry : addresses.entrySet()) {
            long rowId = entry.getKey();
            boolean match = addressInfo.equals(entry.getValue());
            if (match)
                return new CheckResult(true,true,rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * Checks whether CompanyInfo exists for this RawContact.
     * @return True, if rawContact has a CompanyInfo entry identical to companyInfo parameter.
     */
    public CheckResult checkCompanyInfo(CompanyInfo companyInfo) {
        // new contacts don't have CompanyInfo and ignore operations
        if (this.isNewContact())
            return new CheckResult(false,false);
        // select the CompanyInfo of this RawContact.  If its values equal
        // to companyInfo parameter then it's OK, otherwise update the entry
        HashMap<Long, CompanyInfo> compInfos = getCompanyInfo();
        // getCompanyInfo returns at most one entry, so the body runs at most once.
        for (HashMap.Entry<Long,CompanyInfo> entry : compInfos.entrySet()) {
            long rowId = entry.getKey();
            boolean match = companyInfo.equals(entry.getValue());
            if (match) {
                return new CheckResult(true,true,rowId);
            }
            // an entry exists but differs, so it has to be updated
            return new CheckResult(true,false,rowId);
        }
        return new CheckResult(false, false);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing ContactOperations. Equality is
     * defined through getComparableString.
     */
    public class NameInfo implements Comparable<NameInfo> {
        String GivenName;
        String FamilyName;
        String MiddleName;
        String NamePrefix;
        String NameSuffix;
        String DisplayName;

        public NameInfo(String displayName, String givenName, String familyName, String middleName, String namePrefix, String nameSuffix) {
            this.DisplayName = displayName;
            this.GivenName = givenName;
            this.FamilyName = familyName;
            this.MiddleName = middleName;
            this.NamePrefix = namePrefix;
            this.NameSuffix = nameSuffix;
        }

        /**
         * Null fields count as "" and fields are joined with ";". DisplayName is left out, so it
         * plays no part in equality. Example: given "Ann", family "Lee", the rest null gives
         * "Ann;Lee;;;".
         */
        public String getComparableString() {
            String val = "";
            val += ((GivenName==null) ? "" : GivenName);
            val += ";";
            val += ((FamilyName==null) ? "" : FamilyName);
            val += ";";
            val += ((MiddleName==null) ? "" : MiddleName);
            val += ";";
            val += ((NamePrefix==null) ? "" : NamePrefix);
            val += ";";
            val += ((NameSuffix==null) ? "" : NameSuffix);
            return val;
        }

        @Override
        public int compareTo(NameInfo another) {
            return getComparableString().compareTo(another.getComparableString());
        }

        @Override
        public boolean equals(Object another) {
            if (another == null)
                return false;
            if (another == this)
                return true;
            if (!(another instanceof NameInfo))
                return false;
            return (this.compareTo((NameInfo)another) == 0);
        }
    }

    public class PhoneInfo implements Comparable<PhoneInfo> {
        /**
         * Held as long, while insertPhone passes an int and getPhones reads an int. Both print the
         * same in the comparable string.
         */
        public long PhoneType;
        public String PhoneNumber;

        public PhoneInfo(long phoneType, String phoneNumber) {
            this.PhoneType = phoneType;
            this.PhoneNumber = phoneNumber;
        }

        public String getComparableString() {
            // Example: type 2 with number "555" gives "2;555". A null number counts as "".
            String val = String.valueOf(PhoneType);
            val += ";";
            val += ((PhoneNumber == null) ? "" : PhoneNumber);
            return val;
        }

        @Override
        public int compareTo(PhoneInfo another) {
            return getComparableString().compareTo(another.getComparableString());
        }

        @Override
        public boolean equals(Object another) {
            if (another == null)
                return false;
            if (another == this)
                return true;
            if (!(another instanceof PhoneInfo))
                return false;
            return (this.compareTo((PhoneInfo)another) == 0);
        }
    }

    public class AddressInfo implements Comparable<AddressInfo> {
        int AddrType;
        String Street;
        String PoBox;
        String City;
        String Region;
        String PostCode;
        String Country;
        public AddressInfo(int addrType,String street, String poBox, String city, String region, String postCode, String country) {
            this.AddrType = addrType;
            this.Street = street;
            this.PoBox = poBox;
            this.City = city;
            this.Region = region;
            this.PostCode = postCode;
            this.Country = country;
        }

        /**
         * Example: type 1, street "Main 5", city "Town", the rest null gives "1;Main 5;;Town;;;".
         */
        public String getComparableString() {
            String val = String.valueOf(AddrType);
            val += ";";
            val += ((Street == null) ? "" : Street);
            val += ";";
            val += ((PoBox == null) ? "" : PoBox);
            val += ";";
            val += ((City == null) ? "" : City);
            val += ";";
            val += ((Region == null) ? "" : Region);
            val += ";";
            val += ((PostCode == null) ? "" : PostCode);
            val += ";";
            val += ((Country == null) ? "" : Country);
            return val;
        }

        @Override
        public int compareTo(AddressInfo another) {
            return getComparableString().compareTo(another.getComparableString());
        }

        @Override
        public boolean equals(Object another) {
            if (another == null)
                return false;
            if (another == this)
                return true;
            if (!(another instanceof AddressInfo))
                return false;
            return (this.compareTo((AddressInfo)another) == 0);
        }
    }

    public class CompanyInfo implements Comparable<CompanyInfo> {
        String CompanyName;
        String Title;

        public CompanyInfo(String companyName, String title) {
            this.CompanyName = companyName;
            this.Title = title;
        }

        public String getComparableString() {
            // Example: company "X" with a null title gives "X;".
            String val = ((CompanyName==null)?"":CompanyName);
            val += ";";
            val += ((Title==null)?"":Title);
            return val;
        }

        @Override
        public int compareTo(CompanyInfo another) {
            return getComparableString().compareTo(another.getComparableString());
        }

        @Override
        public boolean equals(Object another) {
            if (another == null)
                return false;
            if (another == this)
                return true;
            if (!(another instanceof CompanyInfo))
                return false;
            return (this.compareTo((CompanyInfo)another) == 0);
        }
    }

    /**
     * Exists and UpToDate both true means nothing to do. Exists alone means update RowId. Neither
     * means insert. RowId is -1 when no row was found.
     */
    public class CheckResult {
        public CheckResult(boolean exists, boolean upToDate, long rowId) {
            this.Exists = exists;
            this.UpToDate = upToDate;
            this.RowId = rowId;
        }
        public CheckResult(boolean exists, boolean upToDate) {
            this.Exists = exists;
            this.UpToDate = upToDate;
            this.RowId = -1;
        }
        /**
         * the Column's Primary-Key (_ID)
         */
        public long RowId;
        /**
         * false, if data is out of date
         */
        public boolean UpToDate;
        /**
         * true, if it has been stored to ContentProvider
         */
        public boolean Exists;
    }

    /**
     * SELECTION_WITH_MIMETYPE expects the raw contact id first and the mimetype second, the order
     * CreateQuery supplies.
     */
    public interface DataQuery {
        String[] PROJECTION_RAWCONTACT = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.RawContacts.SOURCE_ID
        };

        String SELECTION = ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=?";
        String SELECTION_FOREIGNID = ContactsContract.RawContacts.SOURCE_ID + "=?";
        String SELECTION_WITH_MIMETYPE =    ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " +
                ContactsContract.Contacts.Data.MIMETYPE + "=?";
    }

    /**
     * Checks for obsolete Data-Entries that are not part of the new list.
     * This can happen, if somebody deletes a Value from the contact-list.
     */
    public void checkDeletes() {
        // Must run after every insert* call for the contact, because it deletes stored rows whose
        // value is missing from the lists those calls collected. If it ran first, it would delete
        // every row. The later insert* calls, still finding those rows stored, would then queue
        // nothing to restore them. The deletes are appended after the inserts and updates already
        // queued. Names are never collected, so they are never deleted here.
        checkDeletesEmail(_newEmails);
        checkDeletesUrl(_newUrls);
        checkDeletesPhone(_newPhones);
        checkDeletesAddress(_newAddresses);
        checkDeletesCompanyInfo(_newCompanyInfo);
        checkDeletesBirthday(_newBirthday);
        checkDeletesNotes(_newNotes);
    }

    /**
     * Checks for obsolete Email Entries that are not part of emails-List.
     */
    public void checkDeletesEmail(List<String> emails) {
        // new contacts don't have emails and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,String> urls = getEmails();
        for (HashMap.Entry<Long,String> entry : urls.entrySet()) {
            long rowId = entry.getKey();
            // Matching is by value only. Every stored row whose value appears anywhere in the list
            // is kept, so duplicate rows with the same value all survive.
            if (!emails.contains(entry.getValue())) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Checks for obsolete Url Entries that are not part of urls-List.
     */
    public void checkDeletesUrl(List<String> urls) {
        // new contacts don't have urls and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,String> urlEntries = getUrls();
        for (HashMap.Entry<Long,String> entry : urlEntries.entrySet()) {
            long rowId = entry.getKey();
            if (!urls.contains(entry.getValue())) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Checks for obsolete Notes Entries that are not part of note-List.
     */
    public void checkDeletesNotes(List<String> notes) {
        // new contacts don't have notes and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,String> notesArr = getNotes();
        for (HashMap.Entry<Long,String> entry : notesArr.entrySet()) {
            long rowId = entry.getKey();
            if (!notes.contains(entry.getValue())) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Deletes the existing Birthday entry if no birthday is given.
     */
    public void checkDeletesBirthday(String birthday) {
        // new contacts don't have birthday and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,String> chats = getBirthday();
        for (HashMap.Entry<Long,String> entry : chats.entrySet()) {
            long rowId = entry.getKey();
            // Only an absent birthday causes deletion. A differing date was already turned into an
            // update by insertBirthday.
            if (birthday == null) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Deletes the existing CompanyInfo entry if no companyInfo is given.
     */
    public void checkDeletesCompanyInfo(CompanyInfo companyInfo) {
        // new contacts don't have Companies and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,CompanyInfo> compInfos = getCompanyInfo();
        for (HashMap.Entry<Long,CompanyInfo> entry : compInfos.entrySet()) {
            long rowId = entry.getKey();
            // Only an absent CompanyInfo causes deletion. A differing one was already turned into
            // an update by insertCompanyInfo.
            if (companyInfo == null) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Checks for obsolete PhoneNumber Entries that are not part of phones-List.
     */
    public void checkDeletesPhone(List<PhoneInfo> phones) {
        // new contacts don't have phones and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,PhoneInfo> phoneEntries = getPhones();
        for (HashMap.Entry<Long,PhoneInfo> entry : phoneEntries.entrySet()) {
            long rowId = entry.getKey();
            // PhoneInfo equality includes the type. A number whose type changed is deleted here,
            // while insertPhone adds it again with the new type.
            if (!phones.contains(entry.getValue())) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }

    /**
     * Checks for obsolete Address Entries that are not part of address-List.
     */
    public void checkDeletesAddress(List<AddressInfo> address) {
        // new contacts don't have address and ignore operations
        if (this.isNewContact())
            return;
        HashMap<Long,AddressInfo> addressEntries = getAddresses();
        for (HashMap.Entry<Long,AddressInfo> entry : addressEntries.entrySet()) {
            long rowId = entry.getKey();
            // AddressInfo equality covers the type and every text field, so any changed field
            // leads to delete plus insert.
            if (!address.contains(entry.getValue())) {
                ContentProviderOperation.Builder builder = CreateDataDelete(rowId);
                _ops.add(builder.build());
            }
        }
    }
}
