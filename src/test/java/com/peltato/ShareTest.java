/*
 * Drives the Share screen against the local web service and checks the result on the member page,
 * which lists each upload's fields as key=value text. openShare and pressDone are shared with
 * NearbyTest. The tests cover the linked-account toggles, a refused upload, the re-encoding of a
 * large photo, and a share saved while offline that ShareService later uploads once the session is
 * valid again.
 */
package com.peltato;

import static com.peltato.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Share as FilterChooser starts it, on a new photo, with NearbyService bound. */
	static Share openShare(int filterIndex) throws Exception {
		// A 200 by 100 photo keeps the upload small.
		File photo = writePhoto(new File(app().getCacheDir(), "share.jpg"), 200, 100);
		// Registered before the activity starts, so Share finds the service when it binds.
		registerNearbyService();
		Intent intent = new Intent(app(), Share.class)
				.putExtra("com.peltato.originalURI", Uri.fromFile(photo).toString())
				.putExtra("com.peltato.selectedFilterIndex", filterIndex);
		// setup() takes the activity through create, start and resume, so its views are ready when
		// this returns.
		return Robolectric.buildActivity(Share.class, intent).setup().get();
	}

	/** Presses Done and waits until Share goes home, returning that intent. */
	static Intent pressDone(Share share) throws Exception {
		share.findViewById(R.id.share_done).performClick();
		// The upload finishes off the main thread, so this waits for the home intent; peek leaves
		// the intent queued for the get on the next line.
		idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
		Intent home = shadowOf(share).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(HomeActivity.SHARED_ACTION, home.getAction());
		return home;
	}

	@Test
	public void shareNowUploadsWithTheLinkedTogglesAndHomeSaysShared() throws Exception {
		// Link 2 is Twitter on the web service, so only Twitter counts as linked in this test.
		String username = loggedInUser();
		get("linkedaccounts?username=" + username + "&link=2");
		// Share reads the linked accounts from this cache, so it must be refreshed after the link
		// changes.
		Utils.updateCachedSharableList(app());
		Share share = openShare(3);
		// A linked account shows its toggle, and an unlinked one shows a configure button instead.
		assertEquals(View.VISIBLE, share.findViewById(R.id.twitter_togglebutton).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.twitter_configurebutton).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.facebook_togglebutton).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.facebook_configurebutton).getVisibility());

		((EditText) share.findViewById(R.id.what)).setText("Sunset");
		// The click turns the Twitter toggle on, which the server then records as twitter=true.
		share.findViewById(R.id.twitter_togglebutton).performClick();
		Intent toHome = pressDone(share);

		String page = get("member/" + username);
		// filter_type=3 is the index given to openShare.
		for (String field : Arrays.asList("caption=Sunset", "filter_type=3", "twitter=true", "facebook=false", "image_type=2")) {
			assertTrue(field, page.contains(field));
		}
		// Home is given the intent that Share returned, and it shows the success toast for the
		// shared action.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.newIntent(toHome);
		assertEquals(app().getString(R.string.shareOkMessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedUploadShowsTheServicesMessageAndBackCancels() throws Exception {
		String username = loggedInUser();
		// Ending the session on the server makes the share request fail, and the server's message
		// is what the dialog shows.
		post("logout", "username=" + username + "&token=" + Utils.createToken(username));
		Share share = openShare(1);
		share.findViewById(R.id.share_done).performClick();
		idleUntil(() -> "Log in again to share.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// Back after a failure ends Share with a cancelled result instead of going home.
		share.findViewById(R.id.share_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
	}

	@Test
	public void photoOver500KBIsSentReencodedAtMost1024Pixels() throws Exception {
		String username = loggedInUser();
		File photo = writePhoto(new File(app().getCacheDir(), "big.jpg"), 1800, 1200);
		// A photo over 500 KB goes through the re-encoding path.
		assertTrue(photo.length() > 500 * 1024);
		Properties properties = new Properties();
		properties.setProperty("imageFilePath", photo.getPath());
		properties.setProperty("username", username);
		properties.setProperty("token", Utils.createToken(username));

		// Calls the upload directly with the same properties the app stores, without opening the
		// Share screen.
		assertEquals("success", Utils.postImage(properties, app()));

		// The member page links each upload's image as /image/ followed by its number.
		Matcher image = Pattern.compile("/image/\\d+").matcher(get("member/" + username));
		assertTrue(image.find());
		try (InputStream in = new URL("http://localhost:" + WebService.PORT + image.group()).openStream()) {
			byte[] sent = in.readAllBytes();
			assertTrue(sent.length < photo.length());
			Bitmap bitmap = BitmapFactory.decodeByteArray(sent, 0, sent.length);
			// The longer side is cut to 1024 pixels and the other side keeps the ratio: 1200 ×
			// 1024 / 1800 = 682.67, which comes out as 682.
			assertEquals(1024, bitmap.getWidth());
			assertEquals(682, bitmap.getHeight());
		}
	}

	@Test
	public void offlineShareIsStoredAndUploadedWhenTheNetworkComesBack() throws Exception {
		String username = loggedInUser();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, Done must store the share instead of uploading it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Share share = openShare(2);
		((EditText) share.findViewById(R.id.what)).setText("Later");
		File files = app().getFilesDir();
		// Replacing the files directory with a plain file makes storing fail, so the first Done
		// shows an error dialog and does not go home.
		assertTrue(files.delete() && files.createNewFile());
		share.findViewById(R.id.share_done).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(share).getNextStartedActivity());
		// Once the blocking file is gone, the next Done can write the queue file.
		files.delete();
		pressDone(share);
		String[] queued = app().fileList();
		assertEquals(1, queued.length);
		assertTrue(queued[0].startsWith("sharelater") && queued[0].endsWith(".properties"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Clears the services already started, so the wait below only sees the one that the
		// connectivity broadcast starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ShareService.class.getName(), started.getComponent().getClassName());

		// The session has ended on the service: the upload fails and the file stays.
		post("logout", "username=" + username + "&token=" + Utils.createToken(username));
		// Runs the service's work synchronously, on the intent that the broadcast produced.
		Robolectric.buildIntentService(ShareService.class, started).create().get().onHandleIntent(started);
		assertEquals(1, app().fileList().length);

		// After logging in again, the same run uploads the stored share and deletes its file.
		Utils.login(app(), username, "secret");
		Robolectric.buildIntentService(ShareService.class, started).create().get().onHandleIntent(started);
		assertEquals(0, app().fileList().length);
		assertTrue(get("member/" + username).contains("caption=Later"));
	}
}
