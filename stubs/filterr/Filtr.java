/*
 * Stand-in for the filterr image-effects library (see FImageData): core offers the effects, each
 * applied at once to the canvas's pixels and returning core so that calls chain. Every effect works
 * on r, g and b, clamps them to 0..255 and keeps alpha.
 */
package filterr;

public class Filtr {
	public final Core core;

	/** The flag is accepted as callers pass it; the effects always apply at once, in place. */
	public Filtr(FCanvas canvas, boolean applyNow) {
		core = new Core(canvas.context.imageData.pixels);
	}

	public static class Core {
		private final int[] pixels;

		Core(int[] pixels) {
			this.pixels = pixels;
		}

		private interface Effect {
			void apply(double[] rgb);
		}

		private Core each(Effect effect) {
			double[] rgb = new double[3];
			for (int i = 0; i < pixels.length; i++) {
				int argb = pixels[i];
				rgb[0] = (argb >> 16) & 0xff;
				rgb[1] = (argb >> 8) & 0xff;
				rgb[2] = argb & 0xff;
				effect.apply(rgb);
				pixels[i] = (argb & 0xff000000) | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
			}
			return this;
		}

		private static int clamp(double value) {
			return (int) Math.max(0, Math.min(255, Math.round(value)));
		}

		private static double luminance(double[] rgb) {
			return 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
		}

		public Core sepia() {
			return each(rgb -> {
				double r = rgb[0], g = rgb[1], b = rgb[2];
				rgb[0] = 0.393 * r + 0.769 * g + 0.189 * b;
				rgb[1] = 0.349 * r + 0.686 * g + 0.168 * b;
				rgb[2] = 0.272 * r + 0.534 * g + 0.131 * b;
			});
		}

		/** Bends each channel's curve: under 1 pulls the mid-tones down, over 1 lifts them. */
		public Core bias(double amount) {
			return each(rgb -> {
				for (int c = 0; c < 3; c++) rgb[c] = 255 * Math.pow(rgb[c] / 255, 1 / amount);
			});
		}

		public Core grayScale() {
			return each(rgb -> rgb[0] = rgb[1] = rgb[2] = luminance(rgb));
		}

		/** Maps each channel's 0..255 onto that channel's min..max. */
		public Core tint(int[] min, int[] max) {
			return each(rgb -> {
				for (int c = 0; c < 3; c++) rgb[c] = min[c] + rgb[c] * (max[c] - min[c]) / 255;
			});
		}

		public Core contrast(double amount) {
			return each(rgb -> {
				for (int c = 0; c < 3; c++) rgb[c] = (rgb[c] - 128) * amount + 128;
			});
		}

		public Core saturation(double amount) {
			return each(rgb -> {
				double grey = luminance(rgb);
				for (int c = 0; c < 3; c++) rgb[c] = grey + (rgb[c] - grey) * amount;
			});
		}

		public Core brightness(double amount) {
			return each(rgb -> {
				for (int c = 0; c < 3; c++) rgb[c] += amount;
			});
		}

		/** Rounds each channel to the nearest of the given number of levels. */
		public Core posterize(double levels) {
			double step = 255 / (levels - 1);
			return each(rgb -> {
				for (int c = 0; c < 3; c++) rgb[c] = Math.round(rgb[c] / step) * step;
			});
		}
	}
}
