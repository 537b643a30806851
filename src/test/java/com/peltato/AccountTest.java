/*
 * Drives the login, account creation and logout screens against the local WebService and checks
 * both sides: what the app stores in the "photoSharePrefs" preferences, and what the service's
 * pages report for the session cookie the app holds. The service is started before each test. A
 * test that needs an account makes one under a username built from System.nanoTime(), so accounts
 * left by earlier runs do not collide with it. Pages are fetched with get(), which sends the
 * stored session cookie, so their text shows whether the app's session is live.
 */
package com.peltato;

import static com.peltato.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void startService() throws Exception {
		WebService.start();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("photoSharePrefs", 0);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills in and submits Login with input the service rejects. The screen must stay open, and
	 * the alert's text is returned for the caller to compare.
	 */
	private static String loginAndGetDialog(String username, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_login).performClick();
		assertFalse(login.isFinishing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginStoresLoginAndSessionCookieAndReturns() throws Exception {
		String username = loggedInUser();
		// Logging out after loggedInUser() leaves an existing account with nothing stored, so the
		// click below has to log in from scratch.
		Utils.logout(app());

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login_login).performClick();

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(username, prefs().getString("username", ""));
		assertEquals("secret", prefs().getString("password", ""));
		// The account page names the email given in loggedInUser(), which only happens if the
		// service accepts the new session cookie.
		assertTrue(get("accountsettings?username=" + username).contains("Email: ann@example.com"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsTheServicesMessage() throws Exception {
		String username = loggedInUser();
		Utils.logout(app());

		assertEquals("Wrong password.", loginAndGetDialog(username, "wrong"));
		assertEquals("Enter your username.", loginAndGetDialog("", "secret"));
		// Failed attempts store nothing.
		assertEquals("", prefs().getString("username", ""));
	}

	@Test
	public void createAccountLogsInAndClosesLogin() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_createaccount).performClick();
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		// Built from the intent Login started, so CreateAccount runs as the target of that
		// request.
		CreateAccount create = Robolectric.buildActivity(CreateAccount.class, started.intent).setup().get();
		String username = "new" + System.nanoTime();
		type(create, R.id.createaccount_name, "Bob");
		type(create, R.id.createaccount_email, "bob@example.com");
		type(create, R.id.createaccount_username, username);
		type(create, R.id.createaccount_password, "pw");
		create.findViewById(R.id.createaccount_create).performClick();

		assertTrue(create.isFinishing());
		assertEquals(username, prefs().getString("username", ""));
		assertTrue(get("accountsettings?username=" + username).contains("Name: Bob"));
		// RESULT_CANCELED on purpose: Login finishes because a username is now stored, not because
		// of the result code.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void takenUsernameOrEmptyFieldShowsTheServicesMessage() throws Exception {
		String username = loggedInUser();
		Utils.logout(app());
		CreateAccount create = Robolectric.buildActivity(CreateAccount.class).setup().get();
		type(create, R.id.createaccount_name, "Bob");
		type(create, R.id.createaccount_email, "bob@example.com");
		type(create, R.id.createaccount_username, username);
		type(create, R.id.createaccount_password, "pw");
		create.findViewById(R.id.createaccount_create).performClick();
		assertEquals("This username is taken.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The second attempt uses a fresh username, so only the email can be at fault.
		type(create, R.id.createaccount_username, "other" + System.nanoTime());
		type(create, R.id.createaccount_email, "no address");
		create.findViewById(R.id.createaccount_create).performClick();
		assertEquals("Enter a valid email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(create.isFinishing());
	}

	@Test
	public void logoutEndsSessionAndHomeAsksForLoginAgain() throws Exception {
		String username = loggedInUser();
		registerNearbyService();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// With a stored login, Home does not ask for Login.
		assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
		Cookie cookie = Utils.getSessionCookie(app(), false);

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.settings_logout).performClick();

		// The default "x" tells an empty stored username apart from a missing key.
		assertEquals("", prefs().getString("username", "x"));
		assertNull(Utils.getSessionCookie(app(), false));
		// The old cookie is put back only to ask the service whether the session it names has
		// ended, and is then removed again.
		Utils.saveSessionCookie(app(), cookie);
		assertTrue(get("accountsettings?username=" + username).contains("Not logged in"));
		Utils.deleteSessionCookie(app());
		Intent toHome = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Delivering the CLEAR_TOP intent and then pausing and resuming makes Home notice the lost
		// login and start Login for a result.
		home.newIntent(toHome).pause().resume();
		assertEquals(Login.class.getName(), shadowOf(home.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void startWithStoredLoginAndNoCookieLogsInAgainAndCachesLinkedAccounts() throws Exception {
		String username = loggedInUser();
		get("linkedaccounts?username=" + username + "&link=2");
		// A stored login with no cookie makes Home log in again by itself, without showing Login.
		Utils.deleteSessionCookie(app());
		// Both flags start true, so the checks below show they were overwritten from the service's
		// linked-account answer during that login.
		Utils.mTwitter = Utils.mFacebook = true;
		registerNearbyService();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertNull(shadowOf(home).getNextStartedActivityForResult());
		assertTrue(get("accountsettings?username=" + username).contains("Username: " + username));
		assertTrue(Utils.mTwitter);
		assertFalse(Utils.mFacebook);
	}
}
