package cydania.g360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActWalkthrough;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.test.TestingActivity;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.activities.ActivityChangePassword;
import dravaria.android.aMobis.applicationUpdate.AplicationUpdate;
import dravaria.android.aMobis.applicationUpdate.AplicationUpdateActivity;
import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The account jobs from the program's start: card login, the dashboard's last sync, changing the password
 * (from the menu and when the login finds it expired), the company's texts, the offline login, the
 * application update, the admin menu, the news.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void aCardLogsInItsUser() throws Exception {
		// the login screen reads cards when the settings give it a login mode
		PreferenceHelper.saveInt(RuntimeEnvironment.getApplication(), MomentConfig.KEY_GENERAL_LOGIN_MODE, ActLogin.VIEWMODE_MANUAL_AND_NFC);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		ActLogin screen = program.launch();
		// the card is held to the reader once the screen's own start requests are answered, as a typed login waits for them:
		// the settings that such a request brings back go on with a login already begun, to its end before it is authenticated
		ProgramStart.settle();

		// anna's card, as the reader delivers its id (a1 00 → "a100")
		Tag card = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[] { (byte) 0xa1, 0 }),
				ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
		screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card));
		ProgramStart.waitFor(screen::isFinishing);
		assertTrue(Controller.get().login_IsAuthenticated());
		assertEquals("anna", Controller.get().userData_getUD().get_login());
	}

	@Test
	public void theDashboardShowsTheLastSync() throws Exception {
		ActOverview overview = program.overview();
		TextView lastSync = overview.findViewById(R.id.TVOverviewLastSync);
		String before = lastSync.getText().toString();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Sync", ((TextView) overview.findViewById(R.id.BTNOverviewSync)).getText().toString());
		ProgramStart.tap(overview.findViewById(R.id.BTNOverviewSync));
		ProgramStart.waitFor(() -> !lastSync.getText().toString().equals(before));
		assertEquals(String.format(overview.getCustomString(R.string.FRAG_OVERVIEW_LAST_SYNC),
				DateHelpers.getDateTimeFromTime(Controller.get().Mosys_getLastSuccessfulSync(), overview)), lastSync.getText().toString());
	}

	@Test
	public void thePasswordIsChangedFromTheMenu() throws Exception {
		// from the menu: the dialog sends the old and the new password, and the back end takes them
		ActOverview overview = program.overview();
		changeFromMenu(overview, "anna-pw", "anna-new");
		ProgramStart.waitFor(() -> overview.getCustomString(R.string.PW_CHANGE_REQUEST_OK).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void changeFromMenu(ActOverview overview, String old, String password) {
		overview.handleMenuAction("id:changepw");
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("changepw")).getView();
		// each label stands above its box
		assertTrue(dialog.findViewById(R.id.LLPasswordOld).findViewById(R.id.TVLabel).getBottom() <= field(dialog, R.id.LLPasswordOld).getTop());
		field(dialog, R.id.LLPasswordOld).setText(old);
		field(dialog, R.id.LLPasswordNew).setText(password);
		field(dialog, R.id.LLPasswordNewConfirm).setText(password);
		ProgramStart.tap(dialog.findViewById(R.id.LLDBLeft));
	}

	@Test
	public void anExpiredPasswordIsChangedBeforeTheLogin() throws Exception {
		ActLogin screen = program.launch();
		ProgramStart.enter(screen, "carl", "carl-pw");
		Intent change = started(ActivityChangePassword.class);
		assertFalse(Controller.get().login_IsAuthenticated());

		Activity form = Robolectric.buildActivity(ActivityChangePassword.class, change).setup().get();
		assertEquals("carl", ((EditText) form.findViewById(dravaria.android.R.id.mobis_textBoxCPLogin)).getText().toString());
		((EditText) form.findViewById(dravaria.android.R.id.mobis_textBoxCPOldPwd)).setText("carl-pw");
		// carl's policy asks for a number: a new password without one is refused
		ProgramStart.waitFor(() -> ReflectionHelpers.getField(form, "_pwInfo") != null);
		newPassword(form, "carl-new");
		assertEquals(form.getString(dravaria.android.R.string.mobis_changepassword_infoDialogPwdPolicyError) + " "
				+ form.getString(dravaria.android.R.string.mobis_changepassword_infoDialogPwdPolicyNumberRequired), ShadowToast.getTextOfLatestToast());
		newPassword(form, "carl-new7");
		ProgramStart.waitFor(form::isFinishing);
		assertEquals(form.getString(dravaria.android.R.string.mobis_changepassword_infoResultOk), ShadowToast.getTextOfLatestToast());

		// the new password logs in; from the menu, where the app checks no policy, the back end refuses one without a number
		ActOverview overview = program.logIn("carl", "carl-new7");
		changeFromMenu(overview, "carl-new7", "carl-pw");
		ProgramStart.waitFor(() -> (overview.getCustomString(R.string.PW_CHANGE_REQUEST_FAILED)
				+ "\nThe new password needs a number.").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theCompanysTextsReplaceTheAppsOwn() throws Exception {
		// the login screen fetches the seeded texts when it binds the Controller
		ActLogin screen = program.launch();
		TextView login = screen.findViewById(R.id.loginButton);
		ProgramStart.waitFor(() -> login.getText().toString().equals("Sign in"));
		ActOverview overview = program.logIn("anna", "anna-pw");
		assertEquals("My day", ((TextView) overview.findViewById(R.id.ABInfoText)).getText().toString());

		// a text changed at the back end shows after the next start from the launcher
		program.server.setCultureString("en", "Menu_Login", "Log on");
		ActLogin again = Robolectric.buildActivity(ActLogin.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(overview, ActLogin.class)).setup().get();
		TextView loginAgain = again.findViewById(R.id.loginButton);
		ProgramStart.waitFor(() -> loginAgain.getText().toString().equals("Log on"));
	}

	@Test
	public void anOfflineLoginHoldsWhileTheCachedDataAndThePasswordAreWithinTheirDays() throws Exception {
		// ben logs in online: the device keeps his data (30 days) and his password's age (10 days left)
		program.launch();
		ActOverview overview = program.logIn("ben", "ben-pw");
		overview.handleMenuAction("id:logout");
		Intent back = started(ActLogin.class);
		// the device loses its network: the back end can't be reached, from the login screen's start on
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).clearAllNetworks();
		shadowOf(network).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		program.server.stop();
		ActLogin screen = Robolectric.buildActivity(ActLogin.class, back).setup().get();
		TextView info = screen.findViewById(R.id.tvWait);
		long now = Controller.get().clock_getCurrentTimeMillis();

		// eleven days on, the password is past its days (the cached data not): refused
		Controller.get().clock_setCurrentTimeMillis(now + TimeUnit.DAYS.toMillis(11));
		ProgramStart.enter(screen, "ben", "ben-pw");
		ProgramStart.waitFor(() -> info.getText().toString().equals(screen.getCustomString(R.string.T_LoginFailed)));
		assertTrue(Controller.get().userData_getUD().CheckLastUpdate());
		// past the cached data's days
		Controller.get().clock_setCurrentTimeMillis(now + TimeUnit.DAYS.toMillis(31));
		assertFalse(Controller.get().userData_getUD().CheckLastUpdate());

		// five days on, both are within their days: the login passes on the device
		Controller.get().clock_setCurrentTimeMillis(now + TimeUnit.DAYS.toMillis(5));
		ProgramStart.enter(screen, "ben", "ben-pw");
		ProgramStart.waitFor(screen::isFinishing);
		assertTrue(Controller.get().login_IsLocalAuthenticated());
	}

	@Test
	public void theUpdateIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		// the phone's storage is mounted, with its public folders on it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		ActOverview overview = program.overview();
		// the Controller's update check (a minute after the login) finds the seeded release and downloads it
		for (int i = 0; i < 1800 && !Controller.get().appData_hasUpdate(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(Controller.get().appData_hasUpdate());
		byte[] release = Files.readAllBytes(new File("stubs/server/resources/g360-2.0.apk").toPath());
		File apk = new File(new AplicationUpdate(overview, null).getDownloadPath(), "g360-2.0.apk");
		assertArrayEquals(release, Files.readAllBytes(apk.toPath()));

		// back on the dashboard the upgrade button shows and opens the update, which hands the APK to the installer
		Fragment panel = overview.getSupportFragmentManager().findFragmentByTag("frag_overview");
		overview.getSupportFragmentManager().beginTransaction().detach(panel).commitNow();
		overview.getSupportFragmentManager().beginTransaction().attach(panel).commitNow();
		ProgramStart.tap(overview.findViewById(R.id.BTNOverviewUpgrade));
		Intent open = started(AplicationUpdateActivity.class);
		AplicationUpdateActivity update = Robolectric.buildActivity(AplicationUpdateActivity.class, open).setup().get();
		Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/g360-2.0.apk"));
		// the package lies in the app's own files, and the installer may read it
		assertTrue(apk.getCanonicalPath().startsWith(overview.getFilesDir().getCanonicalPath() + File.separator));
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
		update.onBackPressed();
	}

	@Test
	public void theOptionsButtonOffersAdminModeAndItsTests() throws Exception {
		ActOverview overview = program.overview();
		// anna's resource is marked for admin mode; the admin password is the settings' one
		ProgramStart.tap(overview.findViewById(R.id.LLABOptions));
		ProgramStart.clickWithText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Admin Mode");
		View pw = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("pwentry_dialog")).getView();
		ProgramStart.find(pw, EditText.class).setText(PreferenceHelper.getString(overview, "GENERAL_ADMIN_PW", "xxxx"));
		ProgramStart.tap(pw.findViewById(R.id.LLDBRight));
		assertTrue(((MomentApp) overview.getApplication()).isAdminMode());

		ProgramStart.tap(overview.findViewById(R.id.LLABOptions));
		ProgramStart.clickWithText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "MOMENT Test Suite");
		assertEquals(TestingActivity.class.getName(), shadowOf(overview).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void theFirstStartShowsTheOnboardingWithItsImage() throws Exception {
		// Android creates the providers of the manifest as the process starts; Robolectric when first asked
		RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("cydania.g360.com.squareup.picasso").close();
		ActOverview overview = program.overview();
		// the onboarding, not the config picker's guide
		Intent walkthrough = started(i -> WalkthroughCategory.Onboarding.equals(i.getSerializableExtra(ActWalkthrough.EXTRA_CATEGORY)));
		ActWalkthrough pages = Robolectric.buildActivity(ActWalkthrough.class, walkthrough).setup().get();
		RecyclerView list = ProgramStart.find(pages.findViewById(R.id.viewPager2Act), RecyclerView.class);
		assertEquals(2, list.getAdapter().getItemCount());
		// the first page's image comes from the back end's blob
		ProgramStart.waitFor(() -> {
			View page = list.getLayoutManager().findViewByPosition(0);
			return page != null && ((ImageView) page.findViewById(R.id.walkthroughImage)).getDrawable() != null;
		});
		View page = list.getLayoutManager().findViewByPosition(0);
		assertEquals("Welcome", ((TextView) page.findViewById(R.id.walkthroughTitle)).getText().toString());
	}

	/** The next screen of the class that the program starts (the screens it started before are passed over). */
	private static Intent started(Class<?> screen) throws Exception {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
	}

	private static Intent started(Predicate<Intent> wanted) throws Exception {
		Intent[] next = new Intent[1];
		ProgramStart.waitFor(() -> {
			Intent i;
			while (next[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (wanted.test(i))
					next[0] = i;
			return next[0] != null;
		});
		return next[0];
	}

	/** Types the new password twice into the change-password form and sends it. */
	private static void newPassword(Activity form, String password) {
		((EditText) form.findViewById(dravaria.android.R.id.mobis_textBoxCPNewPwd)).setText(password);
		((EditText) form.findViewById(dravaria.android.R.id.mobis_textBoxCPRetypePwd)).setText(password);
		ProgramStart.tap(form.findViewById(dravaria.android.R.id.mobis_buttonCPChange));
	}

	/** The password field of a row of the change-password dialog. */
	private static EditText field(View dialog, int row) {
		return dialog.findViewById(row).findViewById(R.id.ETTextField);
	}

	@Test
	public void theNextUserDoesNotGetTheFavoritesOfTheUserBefore() throws Exception {
		// anna marks a customer as her favorite, then logs out
		program.launch();
		ActOverview overview = program.logIn("anna", "anna-pw");
		MomentApp app = (MomentApp) overview.getApplication();
		app.getFavoriteHandler().addFavorite(new MyFavorite(UUID.randomUUID(), MyFavorite.TYPE_CUSTOMER));
		overview.handleMenuAction("id:logout");

		// ben, logged in next on the device, has no favorites
		ActLogin screen = Robolectric.buildActivity(ActLogin.class, started(ActLogin.class)).setup().get();
		ProgramStart.enter(screen, "ben", "ben-pw");
		ProgramStart.waitFor(screen::isFinishing);
		ProgramStart.waitFor(() -> Controller.get().Mosys_getLastSuccessfulSync() > 0 && !Controller.get().Mosys_SyncRunning());
		ProgramStart.settle();
		assertTrue(app.getFavoriteHandler().getFavoritesByType(MyFavorite.TYPE_CUSTOMER).isEmpty());
	}
}
