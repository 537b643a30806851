/*
 * Stand-in for the filterr image-effects library that FilterChooser calls, written from those
 * calls: the pixels an effect works on. It wraps the caller's ARGB array, so every effect edits
 * those pixels in place.
 */
package filterr;

public class FImageData {
	final int[] pixels;
	final int width;
	final int height;

	public FImageData(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
}
