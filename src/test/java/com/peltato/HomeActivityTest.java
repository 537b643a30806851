/*
 * Exercises HomeActivity and the screens it opens: the first launch and its Login request, and the
 * offline layout. It covers the three ways a photo reaches FilterChooser (a gallery pick, the
 * camera, and a photo sent by another app). It also covers web pages opened with the session
 * cookie, and the top bar and options menu shared through BaseActivity. Tests that need a live
 * session call loggedInUser() first, and startHome registers the NearbyService bind before each
 * launch. MediaProvider sits under MediaStore.AUTHORITY, and its static path carries a file name
 * between the app and the test in both directions.
 */
package com.peltato;

import static com.peltato.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** The device's media store: answers the DATA column of one photo and scans files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Written by the gallery test and by call(); the camera test reads it as the file the
		 * camera is to fill.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with a single DATA row holding path, whatever the URI, projection or
		 * selection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		/**
		 * Records the path it is given and answers with a fixed content URI under EXTRA_STREAM.
		 */
		public Bundle call(String method, String scannedPath, Bundle extras) {
			path = scannedPath;
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return scanned;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static ActivityController<HomeActivity> startHome(Intent intent) {
		// The bind has to be registered before setup, since Home binds to NearbyService during it.
		registerNearbyService();
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}

	private static String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void launchShowsHomeBindsNearbyAndClosesWhenLoginIsLeft() {
		// A fresh install with no stored login.
		HomeActivity home = startHome(null).get();

		assertNotNull(home.findViewById(R.id.globalMenuTakePicture));
		assertEquals(View.GONE, home.findViewById(R.id.notConnectedText).getVisibility());
		assertEquals(NearbyService.class.getName(), startedClass(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), startedClass(login.intent));

		// Leaving Login without logging in closes Home as well.
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void offlineLaunchShowsNotConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Home shows its not-connected text and hides the web page icons.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		HomeActivity home = startHome(null).get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.notConnectedText).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.webViewIcons).getVisibility());
	}

	@Test
	public void galleryPickOpensFilterChooserOnThatPhoto() throws Exception {
		loggedInUser();
		// The picked content URI resolves through MediaProvider's DATA column to this 400x300
		// file.
		MediaProvider.path = writePhoto(new File(app().getCacheDir(), "picked.jpg"), 400, 300).getPath();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		HomeActivity home = startHome(null).get();
		home.findViewById(R.id.gallery).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent chooserIntent = shadowOf(home).getNextStartedActivity();
		// Home passes the content URI on unchanged; a preview 320 wide shows that FilterChooser
		// found and read the file behind it.
		assertEquals(picked.toString(), chooserIntent.getStringExtra("com.peltato.originalURI"));
		FilterChooser chooser = Robolectric.buildActivity(FilterChooser.class, chooserIntent).setup().get();
		idleUntil(() -> ((Gallery) chooser.findViewById(R.id.gallery)).getAdapter() != null);
		assertEquals(320, ((ImageView) chooser.findViewById(R.id.imageview)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void cameraFromHomeAndFromTheTopBarOpensFilterChooserOnTheNewPhoto() throws Exception {
		loggedInUser();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ActivityController<HomeActivity> home = startHome(null);
		home.get().findViewById(R.id.takepicture).performClick();
		// Tapping takepicture shows a dialog and starts the camera with an output location.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		IntentForResult camera = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The test plays the camera's part by writing the photo where path now points. The result
		// carries null data, so the chooser's URI must come from the output location.
		File photo = writePhoto(new File(MediaProvider.path), 300, 200);
		shadowOf(home.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(photo).toString(), shadowOf(home.get()).getNextStartedActivity().getStringExtra("com.peltato.originalURI"));

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The top bar's take-picture button sends Home a CLEAR_TOP intent, and delivering it makes
		// Home start a new camera request.
		settings.findViewById(R.id.globalMenuTakePicture).performClick();
		Intent toHome = shadowOf(settings).getNextStartedActivity();
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		home.newIntent(toHome);
		camera = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Recreating Home between the request and its result checks that the output location
		// survives a restart of the activity.
		home.recreate();
		photo = writePhoto(new File(MediaProvider.path), 300, 200);
		shadowOf(home.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(photo).toString(), shadowOf(home.get()).getNextStartedActivity().getStringExtra("com.peltato.originalURI"));
	}

	@Test
	public void photoSentFromAnotherAppOpensFilterChooserOnce() throws Exception {
		loggedInUser();
		Uri sent = Uri.fromFile(new File(app().getCacheDir(), "sent.jpg"));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sent);
		ActivityController<HomeActivity> home = startHome(send);
		Intent chooser = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(FilterChooser.class.getName(), startedClass(chooser));
		assertEquals(sent.toString(), chooser.getStringExtra("com.peltato.originalURI"));

		// Pausing and resuming must not reopen the chooser for the same ACTION_SEND intent.
		home.pause().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void webPageOpensWithTheSessionCookieAndItsBackControlReturns() throws Exception {
		loggedInUser();
		HomeActivity home = startHome(null).get();
		home.findViewById(R.id.goToCommunity).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		AuthenticatedWebView webView = Robolectric.buildActivity(AuthenticatedWebView.class, page).setup().get();

		// The page address and the session cookie for localhost are checked on the WebView inside
		// webview_wrapper.
		WebView view = (WebView) ((ViewGroup) webView.findViewById(R.id.webview_wrapper)).getChildAt(0);
		assertEquals(app().getString(R.string.communityWebpage), shadowOf(view).getLastLoadedUrl());
		Cookie cookie = Utils.getSessionCookie(app(), false);
		assertTrue(CookieManager.getInstance().getCookie("http://localhost").contains("session=" + cookie.getValue()));
		Button back = (Button) webView.findViewById(R.id.globalMenuGoHome);
		// A left icon on the home button, and a finish that starts nothing, match BaseActivity's
		// path for a screen opened with backIconResourceId.
		assertNotNull(back.getCompoundDrawables()[0]);
		back.performClick();
		assertTrue(webView.isFinishing());
		assertNull(shadowOf(webView).getNextStartedActivity());
	}

	@Test
	public void eachScreenBuildsItsPageAddressAndShareRefreshesOnReturn() throws Exception {
		String username = loggedInUser();
		HomeActivity home = startHome(null).get();
		home.findViewById(R.id.goToNetwork).performClick();
		// The member page address is memberWebpage with the username appended directly.
		assertEquals(app().getString(R.string.memberWebpage) + username, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.settingsAccountSettings).performClick();
		assertEquals(app().getString(R.string.accountSettingsWebpage) + "?username=" + username,
				shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
		settings.findViewById(R.id.settingsLinkedAccounts).performClick();
		// The linked accounts page gets the settings icon as its back icon, so its home button
		// returns to Settings.
		assertEquals(R.drawable.settings, shadowOf(settings).getNextStartedActivity().getIntExtra("backIconResourceId", 0));

		// Facebook starts unlinked, so the later toggle change can only come from a reread on
		// return.
		Utils.mFacebook = false;
		Share share = ShareTest.openShare(1);
		share.findViewById(R.id.facebook_configurebutton).performClick();
		IntentForResult linked = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(app().getString(R.string.linkedAccountsWebpage) + "?username=" + username, linked.intent.getStringExtra("url"));
		get("linkedaccounts?username=" + username + "&link=1");
		// The service link is made while the page is open. A cancelled result is enough for Share
		// to reread the linked accounts and show the Facebook toggle.
		shadowOf(share).receiveResult(linked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, share.findViewById(R.id.facebook_togglebutton).getVisibility());
	}

	@Test
	public void offlineWebPageSaysSo() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, the page shows the noNetwork alert.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent page = new Intent(app(), AuthenticatedWebView.class).putExtra("url", app().getString(R.string.communityWebpage));
		Robolectric.buildActivity(AuthenticatedWebView.class, page).setup();
		assertEquals(app().getString(R.string.noNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void optionsMenuOpensSettingsWhoseTopBarGoesHome() throws Exception {
		loggedInUser();
		HomeActivity home = startHome(null).get();
		// RoboMenu lets the test inflate BaseActivity's menu and pick the mainmenu item by hand.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu));
		Intent settingsIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.class.getName(), startedClass(settingsIntent));

		Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
		// Opened from the menu, Settings has no backIconResourceId, so its home button goes to
		// Home with CLEAR_TOP rather than finishing.
		settings.findViewById(R.id.globalMenuGoHome).performClick();
		Intent toHome = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), startedClass(toHome));
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
