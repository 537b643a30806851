/*
 * Shows a downscaled, rotation-corrected preview of the photo whose URI arrives in the launching
 * intent, offers nine filters as a gallery of thumbnails, and applies the tapped filter to the
 * full preview. InitializeTask builds the preview and the thumbnail adapter off the UI thread and
 * posts view changes through handler. mOriginalPixels is kept as the unchanged source, and each
 * filter run writes into mFilteredPixels, which is then pushed into the mutable mImageBitmap.
 * onStop releases the bitmap and both arrays under the activity's lock, and background work takes
 * the same lock and checks for null first.
 */
package com.peltato;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltato.filters.image.GrayscaleFilter;

import filterr.FCanvas;
import filterr.FContext;
import filterr.FImageData;
import filterr.Filtr;

import java.io.File;

public class FilterChooser extends BaseActivity {

	/**
	 * Filter indexes double as gallery positions and as applyFilter switch cases, so their order
	 * must match the thumbnail order and the waitMessages array.
	 */
	private static final int NONE = 0;
	private static final int GRAYSCALE = 1;
	private static final int FILTRR_1979 = 2;
	private static final int FILTRR_BLUES = 3;
	private static final int FILTRR_RETRO = 4;
	private static final int FILTRR_SUNSETTE = 5;
	private static final int FILTRR_TEMPERATURE = 6;
	private static final int FILTRR_VINTAGE = 7;
	private static final int EMBOSS = 8;

	/**
	 * Must equal the number of index constants (0 through 8); it sizes the thumbnail arrays and is
	 * the gallery's item count.
	 */
	private static final int mNoOfFilters = 9;

	
	/**
	 * Parsed from the string extra the caller passes; it is also forwarded unchanged to Share.
	 */
	private Uri originalURI;
	private Gallery gallery;		
	private Bitmap mImageBitmap;	
	private ImageView mImageView;
	
	/**
	 * Row-major ARGB of the preview, length mWidth * mHeight; never written after creation, so
	 * every filter starts from the unfiltered image.
	 */
	private int[] mOriginalPixels;
	/**
	 * Reused output buffer for each filter run; its contents are copied into mImageBitmap after
	 * every apply.
	 */
	private int[] mFilteredPixels;
	
	private int mWidth;
	private int mHeight;
	
	private ProgressDialog mFilterProgressDialog = null;
	private ProgressDialog mInitializeProgressDialog = null;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from background tasks run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	
    /**
     * Wires the buttons and starts InitializeTask; the preview and gallery fill in later, when
     * that task posts its results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filterchooser);
        
		// The launching intent must carry this extra; without extras, getExtras() returns null and
		// the call fails.
		String originalUriString = getIntent().getExtras().getString("com.peltato.originalURI");
        originalURI = Uri.parse(originalUriString);
        
        mImageView = (ImageView) findViewById(R.id.imageview);
        
        Button nextButton = (Button)findViewById(R.id.filter_next);
        nextButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View arg0){
        		share();
        	}
        });
        
        Button cancelButton = (Button)findViewById(R.id.filter_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View arg0){
                setResult(RESULT_CANCELED);
                finish();
        	}
        });
        
        gallery = (Gallery)findViewById(R.id.gallery);
       
        // Indeterminate and untitled; it stays up until InitializeTask's onPostExecute dismisses
        // it.
        mInitializeProgressDialog = ProgressDialog.show(this, 
        												"", 
        												getString(R.string.pleaseWait), 
        												true);        
        (new InitializeTask()).execute();

    }
    /** Recreates the bitmap if it was released in onStop.
     */
    protected void onStart(){
        super.onStart();
        // After onStop the bitmap is null, so a restart rebuilds it here on the UI thread; the
        // gallery thumbnails are not rebuilt.
        if(mImageBitmap == null){
            createImageData();
        }

    }
    
	/**
	 * Reads the file behind the URI, scales it so its longer side is 320 pixels, and rotates it by
	 * the angle Utils reports for the file. Any exception, including a null bitmap, is caught and
	 * yields null.
	 */
	private Bitmap getPreviewBitmap(Uri imageUri) {
		Bitmap rotatedImageBitmap;
		try {
			String filePath = Utils.getRealPathFromURI(imageUri, this);
			File imageFile = new File(filePath);
			int rotation = Utils.getRotationFromImage(filePath);

			Bitmap imageBitmap = Utils.readBitmapLowMem( imageFile, 640, 640 );

			int width = imageBitmap.getWidth();
			int height = imageBitmap.getHeight();
			// Only downscales: a 640x480 image gives a factor of 2.0 and becomes 320x240, while a
			// 300x200 image keeps its size.
			if (width > 320 || height > 320) {
				double scaleDownFactor;
				if (width > height) {
					scaleDownFactor = (double) width / 320;
				} else {
					scaleDownFactor = (double) height / 320;
				}

				// The int cast truncates; 500x333 has factor 1.5625 and becomes 320x213.
				width = (int) (width / scaleDownFactor);
				height = (int) (height / scaleDownFactor);

				Bitmap newImageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, true);
				Matrix mtx = new Matrix();
				mtx.postRotate(rotation);
				// Rotating by 90 or 270 degrees swaps the result's width and height, so callers
				// must read the size from the returned bitmap.
				rotatedImageBitmap = Bitmap.createBitmap(newImageBitmap, 
														0, 
														0, 
														width, 
														height, 
														mtx, 
														true);
			} else {
				if (rotation != 0) {
					Matrix mtx = new Matrix();
					mtx.postRotate(rotation);
					rotatedImageBitmap = Bitmap.createBitmap(imageBitmap, 
															0, 
															0, 
															width, 
															height, 
															mtx, 
															true);
				} else {
					// The decoded bitmap itself is returned; createImageData copies it and then
					// recycles it.
					rotatedImageBitmap = imageBitmap;
				}
			}

		} catch (Exception e) {
			rotatedImageBitmap = null;
			e.printStackTrace();
		}

		return rotatedImageBitmap;
	}

    /** Loads the image from the source URI and create a bitmap of it.  
     *  The ImageView UI is filled with it.
     */
	private synchronized void createImageData(){
		// onStart and InitializeTask both call this at the first start; the later one keeps the
		// preview that the other made.
		if (mImageBitmap != null) return;
		// If getPreviewBitmap returns null, the copy call throws, the catch swallows it and
		// mImageBitmap stays null, which InitializeTask checks for.
		try {
			mImageBitmap = getPreviewBitmap(originalURI);
			Bitmap tmpBitmap = mImageBitmap;
			// Copied so the bitmap is mutable; ApplyFilterTask writes filtered pixels into it with
			// setPixels.
			mImageBitmap = mImageBitmap.copy(mImageBitmap.getConfig(), true);
			tmpBitmap.recycle();
			
			mWidth = mImageBitmap.getWidth();
			mHeight = mImageBitmap.getHeight();

			// For a 320x240 preview each array holds 76800 ints.
			mOriginalPixels = new int[mWidth * mHeight];
			mFilteredPixels = new int[mOriginalPixels.length];
			mImageBitmap.getPixels(mOriginalPixels, 
							0, 
							mImageBitmap.getWidth(), 
							0, 
							0, 
							mImageBitmap.getWidth(), 
							mImageBitmap.getHeight());
 
			// Posted because this method may run on InitializeTask's background thread, and views
			// must only be touched on the UI thread.
			handler.post(new Runnable(){
				public void run() {
					mImageView.setImageBitmap(mImageBitmap);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the preview memory while the activity is not visible; onStart rebuilds it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Detached first so the view never draws a recycled bitmap.
		mImageView.setImageBitmap(null);
		// Under the activity's lock, so that no background task is using them meanwhile.
		synchronized (this) {
			if (mImageBitmap != null) {
				mImageBitmap.recycle();
			}
			mOriginalPixels = null;
			mFilteredPixels = null;
			mImageBitmap = null;
		}
		
		System.gc();
	}   
	 
	/**
	 * Starts Share with the photo URI and the chosen filter; any failure is logged and the user
	 * stays on this screen.
	 */
	private void share(){
		try{
	        Intent i = new Intent(this, Share.class);
	        i.putExtra("com.peltato.originalURI", originalURI.toString());
	        // Sends the gallery position plus one, so NONE arrives as 1 and EMBOSS as 9.
	        i.putExtra("com.peltato.selectedFilterIndex", gallery.getSelectedItemPosition()+1);
	        startActivity(i);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("FilterChooser", e.toString());
		}
	
	
	}
	
    /* ----------------------------- Image Mask ----------------------------- */

	public void convolveForInt(int[][] kernel, int[] inArray, int[] outArray, int w, int h) {
		// Half kernel sizes; a 3x3 kernel gives kh = kw = 1, so offsets run from -1 to 1.
		// Neighbours outside the image are skipped rather than extended, each channel is summed
		// separately, and the result is clamped and made fully opaque.
		int kh = kernel.length / 2;
		int kw = kernel[0].length / 2;

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {

				int l = y * w + x;
				int r = 0;
				int g = 0;
				int b = 0;

				for (int j = -kh; j <= kh; j++) {
					for (int i = -kw; i <= kw; i++) {
						// Edge pixels see only part of the kernel; with the emboss kernel the
						// top-left pixel sums four weights of 1, so a flat value v becomes 4v,
						// clamped to 255.
						if (((y + j) >= 0) && ((y + j) < h) && ((x + i) >= 0) && ((x + i) < w)) {

							int f = kernel[j + kh][i + kw];

							// Zero weights are skipped to avoid reading neighbours that add
							// nothing.
							if (f != 0) {
								int m = (y + j) * w + (x + i);

								int argb = inArray[m];

								r += ((argb >> 16) & 0xff) * f;
								g += ((argb >> 8) & 0xff) * f;
								b += (argb & 0xff) * f;
							}
						}
					}
				}
				// inArray and outArray must be different arrays; writing in place would feed
				// already-convolved pixels to later neighbours.
				outArray[l] = 0xff000000 | (safe(r) << 16) | (safe(g) << 8) | safe(b);
			}
		}
	}

	/**
	 * Clamps a channel sum to 0..255, for example -30 becomes 0 and 300 becomes 255.
	 */
	public static int safe(int i) {
		if (i < 0) {
			return 0;
		} else if (i > 255) {
			return 255;
		} else {
			return i;
		}
	}

	/**
	 * Wraps the pixels in a bitmap, stretches the drawable over the whole of it, and reads the
	 * result back into the same array. It uses mImageBitmap's config, so mImageBitmap must be
	 * non-null even when a thumbnail is being drawn.
	 */
	private int[] drawImageOnTop(int[] pixels, int width, int height, int imageResourceId){
		 Bitmap bm =
			 Bitmap.createBitmap(pixels, width, height, mImageBitmap.getConfig());
		 // Bitmaps built from an int array are immutable and Canvas needs a mutable one, hence the
		 // copy.
		 Bitmap mutableBm = bm.copy(mImageBitmap.getConfig(), true);
		 bm.recycle();
		 Canvas c = new Canvas(mutableBm);
		 
		    Drawable drawable = getResources().getDrawable(imageResourceId);
		 //set bounds on the drawable to cover the whole canvas
		 drawable.setBounds(new Rect(0,0,c.getWidth(), c.getHeight() ));
		 drawable.draw(c);
		 
		 // The overlay is written into the caller's array; callers rely on this and not on the
		 // return value.
		 mutableBm.getPixels(pixels, 0, width, 0, 0, width, height);
		 
		 mutableBm.recycle();
		 
		 return pixels;
		
	}
	
    /* ----------------------------- Gallery ----------------------------- */
	
	private class ApplyFilterTask extends AsyncTask<Integer, Integer, Void>{
		@Override
		protected void onPreExecute(){
		}
		 
		/**
		 * Runs off the UI thread; the whole preview is filtered from mOriginalPixels and then
		 * copied into the shared bitmap, all inside one lock so onStop cannot free the arrays
		 * partway through.
		 */
		@Override
		protected Void doInBackground(Integer... filterIndex){
			int index = filterIndex[0];
			// onStop releases the pixels under the same lock; after that there is nothing to filter.
			synchronized (FilterChooser.this) {
				if (mImageBitmap == null) return null;
				applyFilter(index, mFilteredPixels, mOriginalPixels, mWidth, mHeight);
		        mImageBitmap.setPixels(mFilteredPixels, 
						0, 
						mWidth, 
						0, 
						0, 
						mWidth, 
						mHeight);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress){
		}

		@Override
		protected void onPostExecute(Void result){
			
			 // Reassigning the same bitmap makes the view show the changed pixels; after onStop
			 // this passes null.
			 mImageView.setImageBitmap(mImageBitmap);
			
			if(mFilterProgressDialog != null && mFilterProgressDialog.isShowing())
				mFilterProgressDialog.dismiss();
		}
	}
	
	/**
	 * Builds the preview and the thumbnail adapter off the UI thread, then installs the tap
	 * handler that starts ApplyFilterTask.
	 */
	private class InitializeTask extends AsyncTask<Void, Integer, Void>{

		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected Void doInBackground(Void... param){
			final ImageAdapter imageAdapter;
			// onStop releases the bitmap under the same lock, so not between these steps.
			synchronized (FilterChooser.this) {
				createImageData();
				if (mImageBitmap == null) {
					// The photo could not be read: there is nothing to filter.
					handler.post(new Runnable(){
						public void run() {
							Toast.makeText(FilterChooser.this, R.string.imageFailed, Toast.LENGTH_LONG).show();
							finish();
						}
					});
					return null;
				}
	        	// Built inside the lock because the constructor reads mImageBitmap, mWidth and
	        	// mHeight.
	        	imageAdapter = new ImageAdapter(FilterChooser.this);
			}
        	handler.post(new Runnable(){
				public void run() {
					gallery.setAdapter(imageAdapter);					
				}
			});			       
        	// Each tap shows a dialog named after the filter and starts its own ApplyFilterTask;
        	// their work is serialised by the activity's lock.
        	gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView parent, View v, int position, long id) {

					// Indexed directly by gallery position, so it needs exactly mNoOfFilters
					// entries in the order of the index constants.
					String[] waitMessages = new String[]{
							getString(R.string.filterChooserNone),
							getString(R.string.filterChooserGoodOldTimes),
							getString(R.string.filterChooserEffect1979),
							getString(R.string.filterChooserEffectBlues),
							getString(R.string.filterChooserEffectRetro),
							getString(R.string.filterChooserEffectSunsette),
							getString(R.string.filterChooserEffectTemperature),
							getString(R.string.filterChooserEffectVintage),
							getString(R.string.filterChooserEffectEmboss)
						};
					// Each tap replaces the reference, so only the latest dialog is dismissed by
					// ApplyFilterTask.
					mFilterProgressDialog = ProgressDialog.show(FilterChooser.this, 
																"", 
																waitMessages[position], 
																true);        

			        (new ApplyFilterTask()).execute(Integer.valueOf(position));
				}        		
        	}); 
        	return null;
		}
		
		protected void onProgressUpdate(Integer... progress){
		}
		
		/**
		 * Also runs after a failed load, when finish has already been posted.
		 */
		protected void onPostExecute(Void result){
			if(mInitializeProgressDialog != null && mInitializeProgressDialog.isShowing())
				mInitializeProgressDialog.dismiss();
		}
	
	}

	/**
	 * Precomputes one filtered thumbnail and one ImageView per filter up front, so getView only
	 * looks them up.
	 */
	public class ImageAdapter extends BaseAdapter {

        int mGalleryItemBackground;
        private Context mContext;
        private ImageView imageViews[] = null;
        private Bitmap thumbBitmaps[];
        
        public ImageAdapter(Context context) {
            mContext = context;

            TypedArray attributes = obtainStyledAttributes(R.styleable.FilterChooser);
            mGalleryItemBackground = attributes.getResourceId(R.styleable.FilterChooser_android_galleryItemBackground, 0);
            attributes.recycle();
            
            // The thumbnail height is fixed and the width keeps the aspect ratio: for a 320x240
            // preview, 150 * 320 / 240 = 200. Multiplying first keeps integer division from losing
            // precision.
            int thumbHeight = 150;
            int thumbWidth = thumbHeight*mWidth/mHeight;
            
            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(mImageBitmap, thumbWidth, thumbHeight, true);

            int[] pixels = new int[thumbWidth*thumbHeight];            
            thumbnailBitmap.getPixels(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
            
            thumbBitmaps = new Bitmap[mNoOfFilters];
            imageViews = new ImageView[mNoOfFilters];
            for (int i=0; i<mNoOfFilters; i++){
	            int[] filteredPixels = new int[thumbWidth * thumbHeight];
	            // Every filter reads the same unfiltered thumbnail pixels and writes into its own
	            // fresh array.
	            applyFilter(i, filteredPixels, pixels, thumbWidth, thumbHeight);
	            
	            Bitmap bm =
	            	Bitmap.createBitmap(filteredPixels, thumbWidth, thumbHeight, thumbnailBitmap.getConfig());
	            
	            thumbBitmaps[i] = bm;
	            
	            ImageView iv = new ImageView(mContext);
	            iv.setImageBitmap(bm);
	            iv.setAdjustViewBounds(true);
                // set the layout parameters
                iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
                
                // set the image background
                // can change the default background using custom attributes
                iv.setBackgroundResource(mGalleryItemBackground);
                iv.setBackgroundColor(Color.TRANSPARENT);
                // The padding adds space around each thumbnail in the gallery strip.
                iv.setPadding(20, 20, 20, 20);
                imageViews[i] = iv;
            }
            
        }

        public int getCount() {
            return mNoOfFilters;
        }

        /**
         * Items carry no data beyond their position, which is also the filter index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Ignores convertView and returns the prebuilt view; position must be below mNoOfFilters.
         */
        public View getView(int position, View convertView, ViewGroup parent) {             


            return imageViews[position];
        }

    }  
	
    /* ----------------------------- Filters ----------------------------- */
	protected void applyFilter(int filterIndex, int[] filteredPixels, int[] originalPixels, int width, int height){
		// Reads originalPixels and writes filteredPixels, both width * height long. An unknown
		// index leaves filteredPixels unchanged.
		switch(filterIndex){
			case NONE:{
				// No filter: a plain copy of the source.
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
				break;
			}
			case GRAYSCALE:{
				GrayscaleFilter grayscaleFilter = new GrayscaleFilter();
				grayscaleFilter.filterRGB(originalPixels, filteredPixels);
				break;
			}				
			case FILTRR_1979:{
				// Copied first because the Filtr chain is handed filteredPixels as its image data,
				// so originalPixels stays untouched for later runs.
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        // Sepia followed by a bias, then the shaded frame is drawn over the result.
		        filtr.core.sepia().bias(0.6);
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_shade);				
				break;
			}
			case FILTRR_BLUES:{
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        filtr.core.grayScale()
		        		.tint(new int[] { 60, 60, 30 }, new int[] { 210, 210, 210 });
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_white2);				
				break;
			}
			case FILTRR_RETRO:{
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        filtr.core.tint(new int[] { 30, 40, 30 }, new int[] { 120, 170, 210 })
		        	.contrast(0.75)
		        	.bias(1)
		        	.saturation(0.6)
		        	.brightness(20);
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_white2);
				break;
			}
			case FILTRR_SUNSETTE:{
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        filtr.core.tint(new int[] { 60, 35, 10 }, new int[] { 170, 170, 230 })
		        	.contrast(0.8);
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_whiteblackspot);
				break;
			}
			case FILTRR_TEMPERATURE:{
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        filtr.core
		        	.saturation(0.4)
		        	.contrast(0.75)
		        	.tint(new int[] { 20, 35, 10 }, new int[] { 150, 160, 230 });
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_white2);
				break;
			}
			case FILTRR_VINTAGE:{
				System.arraycopy(originalPixels, 0, filteredPixels, 0, originalPixels.length);
		        FContext context = new FContext(new FImageData(filteredPixels, width, height));
		        FCanvas canvas = new FCanvas(width, height, context);
		        Filtr filtr = new Filtr(canvas, true);
		        filtr.core
		        	.saturation(0.3)
		        	.posterize(70)
		        	.tint(new int[] { 50, 35, 10 }, new int[] { 190, 190, 230 });
		        drawImageOnTop(filteredPixels, 
		        		width, 
		        		height, 
		        		R.drawable.frame_shade);
				break;
			}
			case EMBOSS:{
				// Weights sum to 1, so a flat region of value v stays v, while edges running along
				// the diagonal are lightened on one side and darkened on the other.
				int[][] kernel = { {-1,-1,0},
						   		   {-1,1,1},
						   		   {0,1,1} };
				convolveForInt(kernel,originalPixels,filteredPixels,width,height);
				break;
			}
			default:{
				break;
			}
		}			
	}	
}
