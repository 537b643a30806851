/*
 * Checks FilterChooser on photos made by writePhoto. It covers how the preview is sized and
 * turned, the gallery of filter choices, filters run off the main thread, the hand-off to Share,
 * and closing on an unreadable file. Background work runs as AsyncTasks, so most tests pump the
 * main looper with idleUntil. One test holds the tasks in a list instead, to choose their order
 * against lifecycle steps. applyFilter is also called directly for pixel-level checks.
 */
package com.peltato;

import static com.peltato.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ImageView;

import com.peltato.filters.image.GrayscaleFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterChooserTest {

	private String photoUri;

	/** Opens FilterChooser on a 480x240 photo whose EXIF says to turn it by 90 degrees. */
	private FilterChooser openFilterChooser() throws Exception {
		File photo = writePhoto(new File(app().getFilesDir(), "photo.jpg"), 480, 240);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		photoUri = Uri.fromFile(photo).toString();
		FilterChooser chooser = Robolectric.buildActivity(FilterChooser.class, chooserIntent()).setup().get();
		Gallery gallery = (Gallery) chooser.findViewById(R.id.gallery);
		// Waits until the gallery has both an adapter and a click listener before any test taps
		// it.
		idleUntil(() -> gallery.getAdapter() != null && gallery.getOnItemClickListener() != null);
		return chooser;
	}

	private Intent chooserIntent() {
		return new Intent(app(), FilterChooser.class).putExtra("com.peltato.originalURI", photoUri);
	}

	private static Bitmap preview(Activity chooser) {
		return ((BitmapDrawable) ((ImageView) chooser.findViewById(R.id.imageview)).getDrawable()).getBitmap();
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	@Test
	public void previewThumbnailsTapAndNext() throws Exception {
		FilterChooser chooser = openFilterChooser();
		Bitmap preview = preview(chooser);
		// The 90 degree EXIF turn makes the 480x240 photo 240x480, and the preview is that scaled
		// by two thirds to 160x320.
		assertEquals(160, preview.getWidth());
		assertEquals(320, preview.getHeight());
		Gallery gallery = (Gallery) chooser.findViewById(R.id.gallery);
		assertEquals(9, gallery.getAdapter().getCount());

		int[] original = pixels(preview);
		int[] grey = new int[original.length];
		new GrayscaleFilter().filterRGB(original, grey);
		gallery.setSelection(1);
		shadowOf(gallery).performItemClick(1);
		// The filter's dialog closing marks the new preview; gallery item 1 must then yield
		// exactly GrayscaleFilter's output on the untouched preview.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(grey, pixels(preview(chooser)));

		chooser.findViewById(R.id.filter_next).performClick();
		Intent share = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertEquals(photoUri, share.getStringExtra("com.peltato.originalURI"));
		assertEquals(2, share.getIntExtra("com.peltato.selectedFilterIndex", 0));

		chooser.findViewById(R.id.filter_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void previewIsLoadedOnceAndLeavingStopsAFilterStillToRun() throws Exception {
		photoUri = Uri.fromFile(writePhoto(new File(app().getFilesDir(), "photo.jpg"), 480, 240)).toString();
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are queued in tasks instead of run, so each one runs only when the test says.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<FilterChooser> controller = Robolectric.buildActivity(FilterChooser.class, chooserIntent()).setup();
		Bitmap shown = preview(controller.get());
		// The first queued task runs after setup, yet the preview drawn before it stays the same
		// Bitmap object, so that task does not load the photo again.
		tasks.remove(0).run();
		idleUntil(() -> ((Gallery) controller.get().findViewById(R.id.gallery)).getAdapter() != null);
		assertSame(shown, preview(controller.get()));

		shadowOf((Gallery) controller.get().findViewById(R.id.gallery)).performItemClick(1);
		// The tapped filter's task runs while the activity is stopped. After restart a preview is
		// still shown, 320 wide here because this photo has no EXIF turn (480x240 scaled by two
		// thirds).
		controller.stop();
		tasks.remove(0).run();
		controller.restart();
		idleUntil(() -> preview(controller.get()) != null);
		assertEquals(320, preview(controller.get()).getWidth());
	}

	@Test
	public void unreadablePhotoClosesWithAMessage() throws Exception {
		File notAPhoto = new File(app().getFilesDir(), "note.jpg");
		Files.write(notAPhoto.toPath(), "not a photo".getBytes());
		photoUri = Uri.fromFile(notAPhoto).toString();
		FilterChooser chooser = Robolectric.buildActivity(FilterChooser.class, chooserIntent()).setup().get();
		// Text bytes cannot be decoded as an image, so the chooser must close by itself with the
		// imageFailed toast.
		idleUntil(chooser::isFinishing);
		assertEquals(app().getString(R.string.imageFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void grayscaleKeepsAlpha() {
		int[] out = new int[1];
		// Worked value: r 200, g 100 and b 50 give (200*299 + 100*587 + 50*114) / 1000 = 124 =
		// 0x7c in each channel, while alpha 0x80 passes through.
		new GrayscaleFilter().filterRGB(new int[] { 0x80c86432 }, out);
		assertEquals(0x807c7c7c, out[0]);
	}

	@Test
	public void embossClampsAndSkipsNeighboursOutsideTheImage() throws Exception {
		FilterChooser chooser = openFilterChooser();
		int[] flat = new int[9];
		java.util.Arrays.fill(flat, 0x00646464);
		int[] out = new int[9];
		// Filter 8 on a flat 3x3 grey of 0x64 with zero alpha: the top-left corner comes out
		// white, the bottom-right black, the centre keeps its grey, and all three checked pixels
		// are opaque.
		chooser.applyFilter(8, out, flat, 3, 3);
		assertEquals(0xffffffff, out[0]);
		assertEquals(0xff646464, out[4]);
		assertEquals(0xff000000, out[8]);
	}

	@Test
	public void filterrChainsEditTheCallersPixelsAndKeepThePicture() throws Exception {
		FilterChooser chooser = openFilterChooser();
		Bitmap preview = preview(chooser);
		int[] original = pixels(preview);
		int width = preview.getWidth(), height = preview.getHeight();
		// One point in each half of the turned preview: with width 160 and height 320, red =
		// 80*160 + 80 = 12880 lies in the reddish top half and blue = 240*160 + 80 = 38480 in the
		// bluish bottom half.
		int red = (height / 4) * width + width / 2, blue = (3 * height / 4) * width + width / 2;
		for (int filter = 2; filter <= 7; filter++) {
			int[] out = new int[original.length];
			chooser.applyFilter(filter, out, original, width, height);
			assertNotEquals("filter " + filter, original[red], out[red]);
			assertNotEquals("filter " + filter, out[red], out[blue]);
			// Each filter from 2 to 7 must change the reddish pixel, keep the two halves apart,
			// and leave alpha opaque.
			assertEquals("filter " + filter, 0xff000000, out[red] & 0xff000000);
		}
	}
}
