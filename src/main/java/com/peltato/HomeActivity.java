/*
 * Home screen that sends a photo on to FilterChooser from one of three sources: a shared stream
 * URI in the launching intent, a gallery pick, or a camera capture written to a timestamped file
 * on external storage. onCreate registers a connectivity receiver, binds and starts NearbyService,
 * and wires up the buttons. onResume checks the login state again and asks the bound service to
 * refresh nearby places. Results come back through onActivityResult, keyed by request code.
 * lastPhotoTaken is kept in the saved instance state so a camera result can still be used after
 * the activity is recreated, and onDestroy undoes the receiver registration and binding made in
 * onCreate.
 */
package com.peltato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public class HomeActivity extends BaseActivity {
	/**
	 * Preferences file that holds the "username"; an empty value there sends the user to the login
	 * screen.
	 */
	public static final String PREFS_NAME = "photoSharePrefs";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ACTIVITY_IMAGECHOOSER = 0;
    private static final int ACTIVITY_PRELOGIN = 1;
    private static final int ACTIVITY_TAKEPICTURE = 4;
    /**
     * Intent actions that onNewIntent recognises when the activity is brought back with a new
     * intent.
     */
    public static final String TAKE_PICTURE_ACTION = "TAKE_PICTURE";
    public static final String SHARED_ACTION = "SHARED";
    public static boolean mTestmode = false;
    /**
     * Non-null only while the service connection is live: it is null before onServiceConnected and
     * after a disconnect, so every use checks it first.
     */
    private NearbyService mBoundService;
    /**
     * Records that bindService was called, so doUnbindService unbinds once and a second call does
     * nothing.
     */
    private boolean mIsBound = false;

    private ProgressDialog mDialog;
    /**
     * Starts true, so the first updateNetworkAvailableMode call changes the views only when the
     * network is down.
     */
    private boolean networkAvailableMode = true;
    private NetworkStateReceiver networkReceiver;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT and read back in onActivityResult to open the
     * captured image.
     */
    private Uri lastPhotoTaken = null;
    
    /**
     * Takes the service instance from LocalBinder and starts a nearby-place refresh as soon as the
     * binding completes.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((NearbyService.LocalBinder)service).getService();
            mBoundService.updateNearbyLocations();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
    
    /**
     * Marks the binding as made so the doUnbindService call in onDestroy releases it.
     */
    void doBindService() {
        bindService(new Intent(this, NearbyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// If the intent has no extras or no EXTRA_STREAM, the resulting exception lands in the
    	// empty catch and resume carries on normally.
    	try {
    		/* If home is brought up by shared URI, then we can move directly to filter chooser */
	    	Uri selectedImageUri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
	    	Intent i = new Intent(this, FilterChooser.class);
	        i.putExtra("com.peltato.originalURI", selectedImageUri.toString());
	        setIntent(new Intent()); // Wipe out the URI so we don't keep using this one next time resume is called
	        startActivity(i);
    	}
    	catch (Exception e) {}
    	
    	/* Dismiss waiting for alert dialog, if it was previously on display */
    	if (mDialog != null && mDialog.isShowing())
    		mDialog.dismiss();
    	
    	// On the first resume the service is usually not bound yet; in that case the refresh comes
    	// from onServiceConnected instead.
    	if (mBoundService != null) {
    		mBoundService.updateNearbyLocations();
    		mBoundService.startLocationListenerIfNotStarted();
    	}

    	/* Only check location services when the prelogin screen was not shown */
		boolean showedPrelogin = showPreloginIfNotLoggedIn();
    	if (!showedPrelogin) Utils.isLocationServiceAvailable(this, true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this screen; the photo's URI then comes back from the saved state.
        if (savedInstanceState != null) lastPhotoTaken = savedInstanceState.getParcelable("lastPhotoTaken");
        
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        networkReceiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, intentFilter);
        
        // Binding gives direct access to the service, and startService also starts it, so it keeps
        // running after unbind until it is stopped.
        doBindService();
        
        Intent intent = new Intent(HomeActivity.this, NearbyService.class);
        startService(intent);
        
        Utils.updateCachedSharableList(this); // Start populating sharable list cache ASAP
        
        mDialog = new ProgressDialog(this);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        initTopMenuButtons();
        
        /* Community Webpage button */
        Button goToCommunityButton = (Button)findViewById(R.id.goToCommunity);
        goToCommunityButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, AuthenticatedWebView.class);
				String urlString = getString(R.string.communityWebpage);
				i.putExtra("url", urlString);
				i.putExtra("backIconResourceId", R.drawable.camera);
				startActivity(i);
				
			}       	
        }); 
        /* User profile webpage button */
        Button goToProfileButton = (Button)findViewById(R.id.goToNetwork);
        goToProfileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, AuthenticatedWebView.class);
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				String username = prefs.getString("username", "");
				// The stored username is appended straight to the member page base, so an empty
				// username gives the bare base URL.
				String urlString = getString(R.string.memberWebpage) + username;                
				i.putExtra("url", urlString);
				i.putExtra("backIconResourceId", R.drawable.camera);
				startActivity(i);
				
			}
        });
        
        /* Gallery button */
        Button galleryButton = (Button)findViewById(R.id.gallery);
		galleryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Picks from the external image store; the result arrives under
				// ACTIVITY_IMAGECHOOSER, with the chosen URI in getData.
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        startActivityForResult(intent, ACTIVITY_IMAGECHOOSER);   
			}
		});
		
        /* Take picture button */
        Button takeButton = (Button)findViewById(R.id.takepicture);
		takeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				takePicture();
			}
		});
		
		// Syncs the connection views with the network state at startup; later changes arrive
		// through NetworkStateReceiver.
		updateNetworkAvailableMode();
    }

    /**
     * A TAKE_PICTURE intent opens the camera directly and a SHARED intent shows a confirmation
     * toast; a null or other action is ignored.
     */
    public void onNewIntent(Intent intent) {    	
    	super.onNewIntent(intent);

    	if (intent.getAction() != null && 
    		intent.getAction().equals(HomeActivity.TAKE_PICTURE_ACTION)) {
    		takePicture();
    	}
    	else if (intent.getAction() != null && 
        		 intent.getAction().equals(HomeActivity.SHARED_ACTION)) {
    		Toast.makeText(this, R.string.shareOkMessage, 
   				 Toast.LENGTH_LONG).show(); 
    	}
    }
    
    /**
     * Shows the wait dialog, which onResume dismisses on return, then launches the camera aimed at
     * a new file named "<current millis>.jpg" in the external storage root.
     */
    private void takePicture() {
    	mDialog.setMessage(getString(R.string.pleaseWait));
		mDialog.show();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File( Environment.getExternalStorageDirectory(), 
				String.valueOf(System.currentTimeMillis()) + ".jpg");
	    // Stored before launch so onActivityResult and onSaveInstanceState both see the same URI.
	    lastPhotoTaken = Uri.fromFile(file); 			
	    intent.putExtra( MediaStore.EXTRA_OUTPUT, lastPhotoTaken );
		startActivityForResult(intent, ACTIVITY_TAKEPICTURE);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saved so that onCreate can restore it if the activity was destroyed while the camera was
    	// open.
    	outState.putParcelable("lastPhotoTaken", lastPhotoTaken);
    }
    
    @Override
    protected void onDestroy() {
    	// Mirrors the register and bind calls in onCreate, releasing the receiver and the service
    	// connection.
    	this.unregisterReceiver(networkReceiver); 
    	doUnbindService();
    	super.onDestroy();
    }
    
    /**
     * Toggles the not-connected text and the web icons only when availability flips, so repeated
     * broadcasts with the same state change nothing.
     */
    private void updateNetworkAvailableMode() {
    	boolean isNetworkAvailable = Utils.isNetworkAvailable(this, false);
    	
    	if (isNetworkAvailable != networkAvailableMode) {
    		networkAvailableMode = isNetworkAvailable;
    		TextView text = (TextView)findViewById(R.id.notConnectedText);
    		text.setVisibility((networkAvailableMode ? View.GONE : View.VISIBLE));
    		
    		LinearLayout networkIconsLayout = (LinearLayout)findViewById(R.id.webViewIcons);
    		networkIconsLayout.setVisibility(networkAvailableMode ? View.VISIBLE : View.GONE);
    	}    	
    }
    
    /**
     * Starts Login when the username is empty or the session cookie is missing or expired at the
     * current time, and returns true in that case.
     */
    private boolean showPreloginIfNotLoggedIn() {
    	boolean showPrelogin;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String username = prefs.getString("username", "");
		Cookie sessionCookie = Utils.getSessionCookie(this, true);
    	if (username.equals("") || (sessionCookie == null || sessionCookie.isExpired(new Date()))) {
    		Intent i = new Intent(this, Login.class);
    		startActivityForResult(i, ACTIVITY_PRELOGIN);
    		showPrelogin = true;
    	}
    	else 
    		showPrelogin = false;
    	
    	return showPrelogin;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Gallery pick: forwards the chosen image URI to FilterChooser; a cancelled pick does
        // nothing.
        if (requestCode == ACTIVITY_IMAGECHOOSER && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = intent.getData();
            Intent i = new Intent(this, FilterChooser.class);
	        i.putExtra("com.peltato.originalURI", selectedImageUri.toString());
	        startActivity(i);
        }
        else if (requestCode == ACTIVITY_PRELOGIN) {
        	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		String username = prefs.getString("username", "");
        	if (username.equals("")) finish();
        	else Utils.updateCachedSharableList(this); // validation was just updated, so update cache

        }
        else if (requestCode == ACTIVITY_TAKEPICTURE && resultCode == Activity.RESULT_OK) {
        	Intent i = new Intent(this, FilterChooser.class);
	        i.putExtra("com.peltato.originalURI", lastPhotoTaken.toString());
	        startActivity(i);
        }
    }
    
    // Updates the connected/not connected views whenever connectivity changes
    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateNetworkAvailableMode();
        }
    }
}
