/*
 * Starts the Controller service under Robolectric with a temporary configuration, then checks
 * UserData.CheckCredentials against profiles stored with SaveUserSettings. The profile helper
 * builds a UserData element whose PasswordChangedDate lies a chosen age before the controller's
 * clock, so it only works while the service from @Before is running. The tests expect three
 * things: a user with no saved profile is refused, only the saved login and password pass, and a
 * profile without a Login element refuses every local login.
 */
package dravaria.android.aMobis.dualClient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDataTest {

	/**
	 * One hour in milliseconds (3,600,000), so DAY is 86,400,000.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private ServiceController<Controller> service;

	@Before
	public void startController() throws Exception {
		// The configuration file must exist and its path must be set before the service is built,
		// because the controller is given the path through a static field read during start-up.
		File config = File.createTempFile("MobisConfig", ".xml");
		// The web service URL points at port 9 on the local host, so nothing in these tests
		// depends on a server answering.
		Files.write(config.toPath(), "<MobisConfig><Application><ID>7</ID></Application><WebService><Url>http://127.0.0.1:9/ws</Url></WebService></MobisConfig>".getBytes(StandardCharsets.UTF_8));
		Controller.ConfigurationFilePath = config.getPath();
		service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);
	}

	@After
	public void stopController() {
		// Destroys the service after each test so the next test builds a fresh controller from its
		// own configuration.
		service.destroy();
	}

	// The profile the server sends with a login, with the password changed ageMillis ago.
	private static kXMLElement profile(long ageMillis, int validDays, boolean neverExpires) throws Exception {
		// The change date is taken from the controller's clock minus the age and formatted with
		// the invariant culture, the same form a server profile carries.
		String changed = DateHelpers.generate_StringfromDate(new Date(Controller.get().clock_getCurrentTimeMillis() - ageMillis), DateHelpers.CULTURE_INVARIANT);
		kXMLElement profile = new kXMLElement();
		profile.parseString("<UserData><UserId>42</UserId><Login>anna</Login><User2></User2>"
				+ "<PasswordChangedDate>" + changed + "</PasswordChangedDate>"
				+ "<PasswordValidDays>" + validDays + "</PasswordValidDays>"
				+ "<PasswordNeverExpires>" + neverExpires + "</PasswordNeverExpires></UserData>");
		return profile;
	}

	@Test
	public void aWrongLoginIsRefusedAndAPasswordWithoutExpiryHoldsPastItsDays() throws Exception {
		UserData user = new UserData(null);
		assertFalse(user.CheckCredentials("anna", "secret"));

		// The password is 30 days and one hour old with 30 valid days, so it is past its validity,
		// but PasswordNeverExpires is true and the test expects it to pass.
		user.SaveUserSettings(profile(30 * DAY + HOUR, 30, true), "secret");
		assertTrue(user.CheckCredentials("anna", "secret"));
		assertFalse(user.CheckCredentials("anna", "wrong"));
		assertFalse(user.CheckCredentials("bob", "secret"));

		// Saving again replaces the profile: the password is 400 days old with 0 valid days and no
		// never-expires flag, and the test still expects the login to pass.
		user.SaveUserSettings(profile(400 * DAY, 0, false), "secret");
		assertTrue(user.CheckCredentials("anna", "secret"));
	}

	@Test
	public void aProfileWithoutALoginRefusesTheLocalLogin() throws Exception {
		// a card user's profile: the server sent no Login element
		kXMLElement profile = new kXMLElement();
		// The XML has UserId and CardId but no Login element.
		profile.parseString("<UserData><UserId>42</UserId><User2></User2><CardId>4711</CardId></UserData>");
		UserData user = new UserData(null);
		user.SaveUserSettings(profile, "secret");
		assertFalse(user.CheckCredentials("anna", "secret"));
	}
}
