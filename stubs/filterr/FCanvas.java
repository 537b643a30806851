/*
 * Stand-in for the filterr image-effects library (see FImageData): a canvas of the given size
 * drawing through its context.
 */
package filterr;

public class FCanvas {
	final int width;
	final int height;
	final FContext context;

	public FCanvas(int width, int height, FContext context) {
		this.width = width;
		this.height = height;
		this.context = context;
	}
}
