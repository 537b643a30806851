/*
 * Stand-in for the filterr image-effects library (see FImageData): the drawing context that holds
 * the image data.
 */
package filterr;

public class FContext {
	final FImageData imageData;

	public FContext(FImageData imageData) {
		this.imageData = imageData;
	}
}
