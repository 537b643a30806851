package com.peltato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.http.cookie.Cookie;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import webservice.WebService;

/** What the device and the service's users do around the app in the tests. */
class AppTestHelper {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds NearbyService for real, as Android would, and returns the running service. */
	static NearbyService registerNearbyService() {
		NearbyService service = Robolectric.buildService(NearbyService.class).create().get();
		// Makes the app's bindService receive this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), NearbyService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s, before the assert fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping lets background threads progress between runs of the main looper.
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Creates an account on the web service with a new username and logs the app in to it. */
	static String loggedInUser() throws Exception {
		WebService.start();
		// nanoTime gives each call a username not used before.
		String username = "user" + System.nanoTime();
		post("createaccount", "name=Ann&email=ann@example.com&password=secret&username=" + username
				+ "&token=" + Utils.createToken(username));
		// Logs in through Utils, so the username, password and session cookie are stored as a real
		// login would store them.
		assertTrue(Utils.login(app(), username, "secret").equals("success"));
		return username;
	}

	static String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + WebService.PORT + "/" + path).openConnection();
		// Sending a body makes the request a POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return read(connection.getInputStream());
	}

	/** Fetches a page of the web service with the app's session cookie, as the web view does. */
	static String get(String path) throws Exception {
		URLConnection connection = new URL("http://localhost:" + WebService.PORT + "/" + path).openConnection();
		Cookie cookie = Utils.getSessionCookie(app(), false);
		// A Cookie request header carries only name=value.
		if (cookie != null) connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
		return read(connection.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Writes a noisy JPEG photo of the given size: reddish left half, bluish right half. */
	static File writePhoto(File file, int width, int height) throws Exception {
		// Seed 1 makes the same photo on every run.
		Random random = new Random(1);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int noise = random.nextInt(64);
			// i % width is the column. Noise of 0..63 keeps channels within 255: 180 + 63 = 243.
			pixels[i] = i % width < width / 2 ? Color.rgb(180 + noise, 40 + noise, 40) : Color.rgb(40, 60 + noise, 180 + noise);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}
}
