/*
 * Collects a caption, a place and Twitter/Facebook choices for an image named in the starting
 * Intent's extras, and sends them as one Properties set. With a network it posts them at once
 * through a background task; without one it writes them to a "sharelater…properties" file in
 * private storage. The activity binds NearbyService in onCreate and unbinds in onDestroy; once
 * connected, the service fills the place combo box and supplies coordinates for the upload.
 * updateWidgets restores the toggle states from "photoSharePrefs" and shows each toggle or its
 * configure button. It runs again after the service connects and after the linked-accounts page
 * returns.
 */
package com.peltato;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

public class Share extends BaseActivity {
	
	/**
	 * Request code that onActivityResult checks to know the linked-accounts page has closed.
	 */
	private static final int ACTIVITY_DESTINATIONSETTINGS = 0;
	private ToggleButton mTwitterToggleButton;
    private ToggleButton mFacebookToggleButton;
    private ComboBox mWhereEditText;
    private EditText mWhatEditText;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; every use below
	 * checks for null first.
	 */
	private NearbyService mBoundService;
	/**
	 * Set by doBindService and cleared by doUnbindService, so unbindService is called at most
	 * once, and only for a connection that was bound.
	 */
	private boolean mIsBound = false;
	private Button mTwitterConfigButton;
	private Button mFacebookConfigButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share);
        
        // Binding is asynchronous, so mBoundService is still null for the rest of onCreate.
        // onServiceConnected later calls updateWidgets again to fill the place list.
        doBindService();
        
        mWhereEditText = (ComboBox)findViewById(R.id.where);
        mWhatEditText = (EditText)findViewById(R.id.what);
        
		//Setup the done button.
        Button doneButton = (Button)findViewById(R.id.share_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadImage();
			}
        });
        
        //Setup the back button.
        Button backButton = (Button)findViewById(R.id.share_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns RESULT_CANCELED to the caller and leaves without uploading anything.
				Share.this.setResult(RESULT_CANCELED);
				Share.this.finish();
			}
        });
        
        //Setup the Twitter configure button.
        mTwitterConfigButton = (Button)findViewById(R.id.twitter_configurebutton);
        mTwitterConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both configure buttons open the same linked-accounts page.
				openDestinationSettings();
			}
        });
        
        //Setup the Twitter toggle button.
        mTwitterToggleButton = (ToggleButton)findViewById(R.id.twitter_togglebutton);
        mTwitterToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking either toggle saves the states of both toggles.
				saveTogglePrefs();
			}
        });
        
        //Setup the Facebook configure button.
        mFacebookConfigButton = (Button)findViewById(R.id.facebook_configurebutton);
        mFacebookConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDestinationSettings();
			}
        });
        
        //Setup the Facebook toggle button.
        mFacebookToggleButton = (ToggleButton)findViewById(R.id.facebook_togglebutton);
        mFacebookToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTogglePrefs();
			}
        });
        
        // This first pass restores the toggle states and visibility; the place list stays empty
        // until the service connects.
        updateWidgets();
	}
	
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to NearbyService.LocalBinder, so this works only for a service
            // running in the same process.
            mBoundService = ((NearbyService.LocalBinder)service).getService();
            updateWidgets();
        }

        public void onServiceDisconnected(ComponentName className) {
        	// After a disconnect, uploadImage falls back to coordinates of "0" and sends the typed
        	// place name on its own.
        	mBoundService = null;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts NearbyService if it is not running and keeps it alive while this
        // activity is bound.
        bindService(new Intent(Share.this, NearbyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
	
	private void openDestinationSettings() {
		Intent i = new Intent(Share.this, AuthenticatedWebView.class);
		SharedPreferences settings = Share.this.getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
		String username = settings.getString("username", "");
		String urlString = getString(R.string.linkedAccountsWebpage) + "?username=" + username;
		i.putExtra("url",urlString);
		i.putExtra("backIconResourceId",R.drawable.shareback);
		// The result is started with ACTIVITY_DESTINATIONSETTINGS so that returning from the page
		// triggers the refresh in onActivityResult.
		startActivityForResult(i,ACTIVITY_DESTINATIONSETTINGS);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the resultCode, returning from the page calls Utils.updateCachedSharableList
		// and then updateWidgets, which redraws the toggles using the Utils flags.
		if (requestCode == ACTIVITY_DESTINATIONSETTINGS) {
			Utils.updateCachedSharableList(Share.this);
			updateWidgets();
		}
	}
	
	private void saveTogglePrefs() {
		SharedPreferences settings = getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit(); 
    	editor.putBoolean("twitterChecked", mTwitterToggleButton.isChecked());
    	editor.putBoolean("facebookChecked", mFacebookToggleButton.isChecked());
    	// commit writes synchronously, and both flags are saved in one edit.
    	editor.commit();
	}
	
	private void updateWidgets() {
		SharedPreferences settings = getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
		
		//Setup the where field.
		if (mBoundService != null && mBoundService.getNearbyLocations() != null) {
			mWhereEditText.clearMenuItems();
			Iterator<NearbyService.LocationData> it = mBoundService.getNearbyLocations();
			while(it.hasNext()) {
				NearbyService.LocationData locationData = it.next();
				mWhereEditText.addMenuItem(locationData.toString());
			}
		}
		
		//Set the Twitter toggle button.
    	mTwitterToggleButton.setChecked(settings.getBoolean("twitterChecked", false));
    	
    	//Show/hide the Twitter widgets.
    	if (Utils.mTwitter) {
        	mTwitterToggleButton.setVisibility(View.VISIBLE);
        	mTwitterConfigButton.setVisibility(View.GONE);
    	} else {
        	mTwitterToggleButton.setVisibility(View.GONE);
        	mTwitterConfigButton.setVisibility(View.VISIBLE);
    	}
    	
    	//Set the Facebook toggle button.
    	mFacebookToggleButton.setChecked(settings.getBoolean("facebookChecked", false));
    	
    	//Show/hide the Facebook widgets.
    	if (Utils.mFacebook) {
        	mFacebookToggleButton.setVisibility(View.VISIBLE);
        	mFacebookConfigButton.setVisibility(View.GONE);
    	} else {
        	mFacebookToggleButton.setVisibility(View.GONE);
        	mFacebookConfigButton.setVisibility(View.VISIBLE);
    	}
	}
	
	private void uploadImage() {
		Properties properties = new Properties();
		
		//Set image data.
		String imageURIString = getIntent().getExtras().getString("com.peltato.originalURI");
		Uri imageURI = Uri.parse(imageURIString);
		String imageFilePath = Utils.getRealPathFromURI(imageURI, Share.this);
		int filterType = getIntent().getExtras().getInt("com.peltato.selectedFilterIndex");
		properties.setProperty("imageFilePath", 	imageFilePath);
		// The rotation is read from the file resolved from the URI and sent as text, as are all
		// values, since Properties holds only strings.
		int imageRotation = Utils.getRotationFromImage(imageFilePath);
		properties.setProperty("image_rotation", imageRotation+"");
		
		
    	//Set the username and token.
    	SharedPreferences settings = getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
		String username = settings.getString("username","");
    	properties.setProperty("username", username);
    	properties.setProperty("token", Utils.createToken(username));
		
		//Add the rest of the request data.
    	properties.setProperty("caption", mWhatEditText.getText().toString());
    	properties.setProperty("image_type","2");
    	properties.setProperty("filter_type",""+filterType);
    	// isShown stops a hidden (GONE) toggle from sending true, even when its saved state is
    	// checked.
    	boolean twitterFlag = (mTwitterToggleButton.isShown()&&mTwitterToggleButton.isChecked());
    	properties.setProperty("twitter",""+twitterFlag);
    	boolean facebookFlag = (mFacebookToggleButton.isShown()&&mFacebookToggleButton.isChecked());
    	properties.setProperty("facebook",""+facebookFlag);
    	properties.setProperty("os_name","android " + Build.VERSION.RELEASE);
		properties.setProperty("os_type","2");
		properties.setProperty("phone_model",Build.MODEL+"");
		// Coordinates start as "0" and are replaced only when the service is bound and reports a
		// latitude that is not NaN. If the service is unbound, for example, the request carries 0
		// and 0.
		properties.setProperty("phone_latitude","0");
		properties.setProperty("phone_longitude","0");
		if (mBoundService != null && !Double.isNaN(mBoundService.getLatitude())) {
			properties.setProperty("phone_latitude",mBoundService.getLatitude()+"");
			properties.setProperty("phone_longitude",mBoundService.getLongitude()+"");
		}
		String nameInWhereEdit = mWhereEditText.getText().toString();
		NearbyService.LocationData locationData = null;
		if (mBoundService != null) {
			// The typed text is looked up among the service's nearby locations by name.
			locationData = mBoundService.getLocationDataByName(nameInWhereEdit);
		}
		// A match adds its coordinates, state and country to the request. With no match, or no
		// service, only the typed text goes as place_name.
		if (locationData != null) {
			properties.setProperty("place_name",locationData.name);
			properties.setProperty("place_latitude",locationData.latitude+"");
			properties.setProperty("place_longitude",locationData.longitude+"");
			properties.setProperty("place_state",locationData.state);
			properties.setProperty("place_country",locationData.country);
		} else {
			properties.setProperty("place_name",nameInWhereEdit);
		}
		
		// With a network the upload runs now in UploadImageTask; otherwise the request is queued
		// as a file that ShareService later finds by its "sharelater" prefix and ".properties"
		// suffix.
		if (Utils.isNetworkAvailable(this, false)) {
			new UploadImageTask().execute(properties);
		} else {
			//Create a properties file of the request data.
			// The millisecond timestamp keeps queued file names distinct.
			String fileName = "sharelater"+System.currentTimeMillis()+".properties";
			// try-with-resources closes the stream before the catch block runs, so deleteFile can
			// remove the partial file.
			try (OutputStream fos = openFileOutput(fileName,Context.MODE_PRIVATE)) {
				properties.store(fos, null);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing was queued: a partly written file goes, and the user stays here to try again.
				deleteFile(fileName);
				new AlertDialog.Builder(Share.this)
					.setTitle("Failure")
					.setMessage(e.getMessage())
					.setCancelable(true)
	        		.show();
				return;
			}
			
			//Go to the home page.
			Intent intent = new Intent(Share.this, HomeActivity.class);
			// A queued share takes the user home with SHARED_ACTION, the same way a successful
			// upload does in onPostExecute.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(HomeActivity.SHARED_ACTION);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Posts one Properties set. The progress dialog opens on the main thread, Utils.postImage runs
	 * on a worker thread, and its returned string comes back to the main thread, where "success"
	 * leads home and any other text is shown as an error.
	 */
	private class UploadImageTask extends AsyncTask<Properties, Integer, String> {
		private ProgressDialog dialog = null;
		
		protected void onPreExecute() {
			// The final true makes the dialog indeterminate, since no progress is ever published.
			dialog = ProgressDialog.show(Share.this,"", getString(R.string.shareProgress), true);
			
		}
		
		protected String doInBackground(Properties... keyValueTable) {
			String result = Utils.postImage(keyValueTable[0], Share.this);
			return result;
		}

		@Override
    	protected void onProgressUpdate(Integer... progress) {
    	}

		@Override
		protected void onPostExecute(final String errorMessage) {
			// A failure to dismiss is only logged, so the navigation or error dialog below still
			// runs.
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only the exact string "success" counts as done; any other text returned by postImage
			// becomes the message of the failure dialog.
			if (errorMessage.equals("success")) {
				//Go to the home page.
				Intent intent = new Intent(Share.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(HomeActivity.SHARED_ACTION);
				startActivity(intent);
			} else {
				//Show the error message.
				try {
					new AlertDialog.Builder(Share.this)
						.setTitle("Failure")
						.setMessage(errorMessage)
						.setCancelable(true)
		        		.show();
	        	} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
