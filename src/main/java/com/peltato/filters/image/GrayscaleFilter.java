package com.peltato.filters.image;

/**
 * Turns ARGB pixels into their grey: one luminance value in r, g and b, alpha kept.
 */
public class GrayscaleFilter {

	public void filterRGB(int[] in, int[] out) {
		for (int i = 0; i < in.length; i++) {
			int argb = in[i];
			int r = (argb >> 16) & 0xff;
			int g = (argb >> 8) & 0xff;
			int b = argb & 0xff;
			// Integer weights summing to 1000: 0x80c86432 gives (200*299 + 100*587 + 50*114) /
			// 1000 = 124.
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			out[i] = (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
	}
}
