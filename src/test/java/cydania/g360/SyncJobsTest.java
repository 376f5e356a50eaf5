/*
 * Robolectric tests that start the program through the ProgramStart rule and check background sync
 * jobs against its fake back end. Contacts published by the server must land in an in-memory
 * contacts provider, and a contact added locally must flow back. A simulated GPS fix must be
 * stored locally, sent, and then cleared. The resource-tracking occupancy list must show the count
 * the back end returns, and a never-stored SyncBean must keep its id. The tests share the rule's
 * server, read through program.server.rows, and the Controller.get() singleton, which they use
 * only after program.overview() has started the program.
 */
package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cydania.g360.activities.ActOverview;
import cydania.g360.data.resources.Resource;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Contacts sync and GPS tracking, the Controller's sync objects of the served
 * config, and the place occupancy that the tracking module asks the back end for, from the
 * program's start (ProgramStart).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	/**
	 * Supplies the program start each test begins with and the back end whose stored rows the
	 * tests read through program.server.rows(name).
	 */
	@Rule
	public final ProgramStart program = new ProgramStart();

	/**
	 * Android's contacts provider, which Robolectric does not have: raw contacts and their data rows
	 * in SQLite, found by the selection, the id in the path and the account the caller gives.
	 */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) makes an in-memory database, so each provider instance
		 * starts empty and keeps its rows only as long as it lives.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// dirty and deleted default to 0, so rows inserted without them count as unchanged and
			// present.
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER");
			// data1 to data15 match Android's generic Data columns, so constants such as
			// Phone.NUMBER (data1), StructuredName.GIVEN_NAME (data2) and FAMILY_NAME (data3) map
			// onto real columns here.
			for (int i = 1; i <= 15; i++)
				data.append(", data").append(i).append(" TEXT");
			db.execSQL(data.append(")").toString());
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The first path segment names the table: raw_contacts/... goes to raw_contacts and
			// data/... to data. The returned uri ends in the new row id, which the test reads back
			// with ContentUris.parseId.
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> all = new ArrayList<>();
			// where() fills all in the same order it adds ? placeholders: the caller's args first,
			// then the id from the path, then the account values.
			return db.query(uri.getPathSegments().get(0), projection, where(uri, selection, args, all), all.toArray(new String[0]), null, null, order);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			List<String> all = new ArrayList<>();
			return db.update(uri.getPathSegments().get(0), values, where(uri, selection, args, all), all.toArray(new String[0]));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			List<String> all = new ArrayList<>();
			return db.delete(uri.getPathSegments().get(0), where(uri, selection, args, all), all.toArray(new String[0]));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/** The caller's selection and the uri's id and account; their values go into all. */
		static String where(Uri uri, String selection, String[] args, List<String> all) {
			List<String> parts = new ArrayList<>();
			if (selection != null)
				parts.add("(" + selection + ")");
			if (args != null)
				all.addAll(Arrays.asList(args));
			// A second path segment is taken as the row id, as in raw_contacts/5.
			if (uri.getPathSegments().size() > 1) {
				parts.add("_id = ?");
				all.add(uri.getLastPathSegment());
			}
			for (String column : new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE })
				if (uri.getQueryParameter(column) != null) {
					parts.add(column + " = ?");
					all.add(uri.getQueryParameter(column));
				}
			return parts.isEmpty() ? null : String.join(" AND ", parts);
		}
	}

	@Test
	public void theServersContactsAreInAndroidsContacts() throws Exception {
		// The provider is registered before the program starts because the contacts sync at login
		// writes into it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		program.overview();

		// the contacts publication syncs at login and writes its two vCards into the app's account
		Context app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		String type = app.getString(dravaria.android.R.string.ACCOUNT_TYPE);
		// The account_type query parameter becomes an account_type filter in where(), so only the
		// app's raw contacts are listed.
		Uri account = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_TYPE, type).build();
		// The sync runs in the background, so the test polls until there are two name rows, one
		// per vCard.
		ProgramStart.waitFor(() -> count(resolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null)) == 2);
		assertEquals(1, AccountManager.get(app).getAccountsByType(type).length);
		List<String> sources = new ArrayList<>();
		Set<String> names = new TreeSet<>();
		try (Cursor raw = resolver.query(account, new String[] { RawContacts.SOURCE_ID }, null, null, null)) {
			while (raw.moveToNext())
				sources.add(raw.getString(0));
		}
		try (Cursor name = resolver.query(Data.CONTENT_URI, new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
				Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null)) {
			while (name.moveToNext())
				names.add(name.getString(0) + " " + name.getString(1));
		}
		Collections.sort(sources);
		// The source ids are the server's ids of its two contacts. Sorting first makes the check
		// independent of query order.
		assertEquals(List.of("3a7e9c10-aaaa-4b2c-9d3e-000000000001", "3a7e9c10-aaaa-4b2c-9d3e-000000000002"), sources);
		assertEquals(Set.of("Clara Huber", "Peter Wolf"), names);

		// on a device, Android adds the account only because an authenticator of the app declares its type
		ResolveInfo authenticator = app.getPackageManager().resolveService(
				new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		// Reads the authenticator's XML meta-data and advances to the first start tag, the root
		// element, whose android:accountType holds a string resource reference.
		XmlResourceParser declared = authenticator.serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
		while (declared.getEventType() != XmlResourceParser.START_TAG)
			declared.next();
		// If the attribute were missing or not a reference, the default 0 would make getString
		// throw instead of comparing.
		assertEquals(type, app.getResources().getString(declared.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));
	}

	@Test
	public void aContactWithOnlyAPhoneNumberReachesTheBackEnd() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		program.overview();
		Context app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		String type = app.getString(dravaria.android.R.string.ACCOUNT_TYPE);
		SyncObjectMosys contacts = (SyncObjectMosys) Controller.get().getSyncObject("MobisContacts");
		// Waits for the server's two contacts, the local names, and the end of the sync. That way
		// the contact below is added only after the login sync has finished.
		ProgramStart.waitFor(() -> program.server.rows("MobisContacts/Contact").size() == 2 && !contacts.is_syncInProgress()
				&& count(resolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null)) == 2);

		// the user adds a contact to the app's account with a phone number and no name
		ContentValues raw = new ContentValues();
		// Uses the single account the login sync created, so the new row belongs to the app's
		// account.
		raw.put(RawContacts.ACCOUNT_NAME, AccountManager.get(app).getAccountsByType(type)[0].name);
		raw.put(RawContacts.ACCOUNT_TYPE, type);
		// DIRTY = 1 is the contacts provider's mark for a locally changed row, which a sync
		// adapter uploads.
		raw.put(RawContacts.DIRTY, 1);
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, id);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, "+43 1 5550199");
		phone.put(Phone.TYPE, Phone.TYPE_WORK);
		resolver.insert(Data.CONTENT_URI, phone);

		// the next contacts sync takes it to the back end
		contacts.BeginSync(null);
		// Passes once any server row's vcard text contains the number. String.valueOf turns a
		// missing vcard into "null" instead of throwing.
		ProgramStart.waitFor(() -> program.server.rows("MobisContacts/Contact").stream().anyMatch(r -> String.valueOf(r.get("vcard")).contains("+43 1 5550199")));
	}

	static int count(Cursor c) {
		// The try-with-resources closes the cursor whichever way the count returns.
		try (c) {
			return c.getCount();
		}
	}

	@Test
	public void gpsPositionsReachTheBackEnd() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider before the program starts, so the tracking begun at login finds
		// it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		program.overview();

		// tracking starts at login; the receiver reports a fix, which the GPS database keeps
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2082);
		fix.setLongitude(16.3738);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated again on each poll. A listener that registers after the first
		// simulation still receives it, and polling stops once the GPS database holds a record.
		ProgramStart.waitFor(() -> {
			shadowOf(locations).simulateLocation(fix);
			return stored() > 0;
		});

		// the GPS sync (its check timer's work once a minute) sends the positions to the back end
		Controller.get().GPS_Sync();
		ProgramStart.waitFor(() -> !program.server.rows("GpsData").isEmpty());
		Map<String, String> position = program.server.rows("GpsData").get(0);
		assertEquals(48.2082, Double.parseDouble(position.get("latitude")), 1e-6);
		assertEquals(16.3738, Double.parseDouble(position.get("longitude")), 1e-6);
		assertEquals("anna", position.get("login"));
		// Sent positions are expected to leave the local store, emptying it.
		ProgramStart.waitFor(() -> stored() == 0);
	}

	@Test
	public void trackingShowsHowManyResourcesAreAtTheGroupsPlaces() throws Exception {
		ActOverview overview = program.overview();
		// The group name is saved before the module opens so the tracking screen reads "Depots" as
		// its group.
		PreferenceHelper.saveString(overview, "TRACKING_RESOURCE_GROUP_INFO", "Depots");
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_RESOURCETRACKING);
		Fragment link = overview.getSupportFragmentManager().findFragmentByTag("fragment_rpl");
		// The link fragment may be shown as a dialog or embedded. The dialog's decor view is used
		// when it has one, otherwise the fragment's own view.
		View dialog = ((DialogFragment) link).getDialog() != null ? ((DialogFragment) link).getDialog().getWindow().getDecorView() : link.getView();

		// the target button offers the occupancy of the group's places, which the back end counts
		ProgramStart.tap(dialog.findViewById(R.id.RPLIBObjectManually));
		// The target button opens a popup window, and the entry whose text is the occupancy label
		// is clicked.
		ProgramStart.clickWithText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), overview.getCustomString(R.string.RES_OCCUPANCY));
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("frag_choose_targets") != null);
		ListView places = ProgramStart.find(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("frag_choose_targets")).getDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(1, places.getAdapter().getCount());
		Resource depot = (Resource) places.getAdapter().getItem(0);
		assertEquals("Depot North", depot.getName());
		// The comment is the occupancy label, a space and the back end's count, here "<label> 1"
		// for one resource at Depot North.
		assertEquals(overview.getCustomString(R.string.RES_OCCUPANCY_COUNT) + " 1", depot.getComment());
	}

	/** The positions the GPS database holds, not yet sent. */
	static int stored() {
		// Turns any exception into an AssertionError, which fails the test and needs no throws
		// clause in the waitFor lambdas that call it.
		try {
			return Controller.get().GPS_getNumberOfLocalRecords();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aBeanNotYetStoredKeepsItsDocumentOnLoad() throws Exception {
		program.overview();
		// The id was never stored, so Load finds nothing and returns false.
		SyncBean bean = new SyncBean("MobisContacts", "never-stored", "anna");
		assertFalse(bean.Load());
		bean.set_dirty(true);
		// Even after the failed load and set_dirty, the printed XML still carries the id given to
		// the constructor.
		assertTrue(bean.print_bean().contains("<Id>never-stored</Id>"));
	}
}
