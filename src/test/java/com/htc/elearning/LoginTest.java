/*
 * Drives the Login activity under Robolectric with helpers such as loginAs, start, type and click,
 * then checks which screen it starts next and what it leaves in the default shared preferences and
 * Globals. A successful login stores the person's name, id and type, plus coins for a non-staff
 * person. The "installed" preference picks Update or Device as the next screen.
 */
package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

	/**
	 * Reads the same default preferences that Login writes, so the asserts see the values it
	 * stored.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Peeking leaves the intent queued. Null means Login started nothing, which the failure tests
	 * use to show the form stayed open.
	 */
	static String startedClass(Login login) {
		Intent next = shadowOf(login).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void launcherOpensTheLoginForm() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.htc.elearning");
		// The package's launch intent must resolve to Login, so the form is what the system opens.
		assertEquals(Login.class.getName(), launcher.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, launcher).setup().get();
		assertTrue(login.findViewById(R.id.inputUsername) instanceof EditText);
		assertTrue(login.findViewById(R.id.inputPassword) instanceof EditText);
		assertTrue(login.findViewById(R.id.buttonLogin) instanceof Button);
	}

	@Test
	public void personLogsInAndGoesToUpdateOnTheFirstRun() throws Exception {
		Login login = loginAs("anna", "anna123");
		assertEquals(Update.class.getName(), startedClass(login));
		assertEquals("anna", prefs().getString("username", ""));
		assertEquals("Anna Berger", prefs().getString("name", ""));
		assertEquals(7, prefs().getInt("userid", 0));
		// The -1 default makes a missing key fail. A person is stored as 0; staff are stored as 1,
		// as the admin case below shows.
		assertEquals(0, prefs().getInt("usertype", -1));
		assertEquals(40, prefs().getInt("coins", 0));
	}

	@Test
	public void installedAppGoesToDevice() throws Exception {
		// commit writes synchronously, so Login reads the flag when it chooses the next screen.
		prefs().edit().putString("installed", "1").commit();
		assertEquals(Device.class.getName(), startedClass(loginAs("anna", "anna123")));
	}

	@Test
	public void staffIsAdminWithoutCoinRequest() throws Exception {
		Login login = loginAs("admin", "admin123");
		assertEquals(Update.class.getName(), startedClass(login));
		assertEquals(1, prefs().getInt("usertype", -1));
		assertEquals("Thomas Werner", prefs().getString("name", ""));
		// Staff logins skip the coin request, so no coins key is written at all.
		assertFalse(prefs().contains("coins"));
	}

	@Test
	public void wrongPasswordShowsAuthFailedAndStoresNoUser() throws Exception {
		Login login = loginAs("anna", "falsch");
		assertEquals(login.getString(R.string.text_auth_failed), dialogMessage());
		assertNull(startedClass(login));
		assertEquals("", prefs().getString("username", ""));
	}

	@Test
	public void noNetworkShowsNoInternetAndSendsNoRequest() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; Globals.username staying null shows no login
		// took place.
		shadowOf(cm).setActiveNetworkInfo(null);
		Login login = start(Login.class);
		type(login, R.id.inputUsername, "anna");
		type(login, R.id.inputPassword, "anna123");
		click(login, R.id.buttonLogin);
		assertEquals(login.getString(R.string.text_no_internet), dialogMessage());
		assertNull(Globals.username);
	}

	@Test
	public void testPrefixUsesTheTestHostsAndIsKept() throws Exception {
		// The TEST: prefix turns on Globals.testmode and the test host, yet is stored as part of
		// the username.
		Login login = loginAs("TEST:anna", "anna123");
		assertEquals(Update.class.getName(), startedClass(login));
		assertTrue(Globals.testmode);
		assertEquals("TEST:anna", prefs().getString("username", ""));
		assertTrue(prefs().getString("userurl", ""), prefs().getString("userurl", "").contains("//test.trainportal.example/"));
	}

	@Test
	public void savedUserIsLoggedInAtStart() throws Exception {
		// Consumes the first login's intent, so startedClass(again) sees only what the second
		// Login started from the saved user.
		shadowOf(loginAs("anna", "anna123")).getNextStartedActivity();
		prefs().edit().putString("installed", "1").commit();
		Login again = start(Login.class);
		assertEquals(Device.class.getName(), startedClass(again));
		assertEquals("anna", Globals.username);
		assertEquals(7, Globals.userid);
	}

	@Test
	public void lostPasswordOpensThePage() {
		Login login = start(Login.class);
		click(login, R.id.buttonLostPassword);
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Lost password hands the configured URL to a browser as an ACTION_VIEW intent.
		assertEquals(login.getString(R.string.url_lost_password), view.getDataString());
	}
}
