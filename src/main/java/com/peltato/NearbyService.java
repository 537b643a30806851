/*
 * Bound and started service that tracks a coarse device location and fetches a list of nearby
 * venues from a web search URL. A listener keeps the coordinates current and sets a changed flag.
 * updateNearbyLocations starts a background thread only when no fetch is running and the location
 * has changed; the thread downloads the venue JSON and parses it into LocationData entries. The
 * parsed list replaces the shared array only when it is non-empty, and clients read it, after
 * binding through LocalBinder, with getNearbyLocations and getLocationDataByName.
 */
package com.peltato;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyService extends Service {
	/**
	 * NaN until a location is known, and set to 0 when no provider or last fix is available.
	 */
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;
	
	public double getLatitude() { return mLatitude; }
	public double getLongitude() { return mLongitude; }
	
	/**
	 * Volatile reference that the fetch thread swaps as a whole, so readers see either the old
	 * list or the fully built new one.
	 */
	private volatile ArrayList<LocationData> mNearbyLocationArray = new ArrayList<LocationData>();
	private volatile boolean mNearbyLocationThreadRunning = false;
	
	/**
	 * Returns null rather than an empty iterator when no places are loaded.
	 */
	public Iterator<LocationData> getNearbyLocations()
	{
		if (mNearbyLocationArray.size() > 0) return mNearbyLocationArray.iterator();
		else return null;
	}
	
	/**
	 * Matches against the toString label: a place named "Cafe" that is 120 m away is found by
	 * "Cafe (120m)". Returns null when nothing matches.
	 */
	public LocationData getLocationDataByName(String locationName)
	{
		LocationData location = null;
		for (LocationData l : mNearbyLocationArray)
		{
			if (locationName.equals(l.toString()))
			{
				location = l;
				break;
			}
		}
		return location;
	}
	
	private LocationListener mLocationListener = null;
	private LocationManager mLocator = null;
	/**
	 * Starts true so the first updateNearbyLocations call after a fix does fetch.
	 */
	private boolean mLocationHasChanged = true;
	
	@Override
	public void onCreate() {
		mLocator = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		startLocationListenerIfNotStarted();
	}

	/**
	 * Once a listener exists, later calls, such as those from HomeActivity.onResume, do nothing.
	 * Otherwise it picks the best enabled provider for coarse accuracy without altitude or
	 * bearing.
	 */
	public void startLocationListenerIfNotStarted() {
		if (mLocator == null || mLocationListener == null) {
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = mLocator.getBestProvider(criteria, true);
			// With a cached fix the fetch starts at once; otherwise the coordinates become 0,
			// which updateNearbyLocations treats as no location.
			if (provider != null && mLocator.getLastKnownLocation(provider) != null) {
				Location location = mLocator.getLastKnownLocation(provider);
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				updateNearbyLocations();	
			}
			else {
				mLatitude = 0;
				mLongitude = 0;
			}
			// A listener is registered only when an enabled provider exists; with none,
			// mLocationListener stays null and the next call tries again.
			if (provider != null) {
				mLocationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						if (location != null) {
							mLatitude = location.getLatitude();
							mLongitude = location.getLongitude();
							// Only sets the flag; the fetch itself happens on the next
							// updateNearbyLocations call.
							mLocationHasChanged = true;
						}
					}
					@Override
					public void onProviderDisabled(String provider) {

					}
					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}
				};

				// Asks for updates at most every 60 s (1000 * 60 ms) and only after a move of 300
				// m, delivered on the main looper.
				long MIN_LOCATION_UPDATE_TIME = 1000 * 60;
				float MIN_LOCATION_UPDATE_DISTANCE = 300;
				mLocator.requestLocationUpdates(provider, MIN_LOCATION_UPDATE_TIME, MIN_LOCATION_UPDATE_DISTANCE, mLocationListener, getMainLooper());
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mLocationListener != null)
			mLocator.removeUpdates(mLocationListener);
	}
	
	private final IBinder mBinder = new LocalBinder();

	/**
	 * In-process binder whose getService hands this service object to HomeActivity's connection.
	 */
	public class LocalBinder extends Binder {
		NearbyService getService() {
			return NearbyService.this;
		}
	}
	
	public class LocationData {
		public String name;
		public double latitude;
		public double longitude;
		public int distance;
		public String state;
		public String city;
		public String country;
		
		public LocationData(String name, double latitude, double longitude, int distance,
				String state, String city, String country) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.distance = distance;
			this.state = state;
			this.city = city;
			this.country = country;
		}
		@Override
		public String toString()
		{
			// For example, name "Park" with distance 85 gives "Park (85m)".
			return name + " (" + distance + "m)";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Connection timeout of 150000 ms (150 s) and read timeout of 10000 ms (10 s).
	 */
	public static DefaultHttpClient createHttpClient(Context context) {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 150000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					
		return httpClient;
	}
	
	/**
	 * synchronized together with the running flag, so two callers cannot both start a fetch
	 * thread.
	 */
	public synchronized void updateNearbyLocations()
	{
		if (!mNearbyLocationThreadRunning && 
			mLocationHasChanged && 
			mLatitude != Double.NaN &&
			mLatitude != 0)
		{
			mNearbyLocationThreadRunning = true;
			// Cleared as the fetch starts, so a move reported while it runs is fetched next time.
			mLocationHasChanged = false;
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						ArrayList<LocationData> newNearbyLocationArray = new ArrayList<LocationData>();
						HttpGet httpget;
			        	HttpResponse response;
			    		HttpEntity entity;
			    		
	                	// Appends the current coordinates as ll=latitude,longitude to the venue
	                	// search resource URL.
	                	String urlString = 
	                		getString(R.string.venueSearchUrl) + "?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN" +
	                		"&ll=" + mLatitude + "," + mLongitude;
	                	
	            		HttpClient httpclient = createHttpClient(NearbyService.this);
	            		httpget = new HttpGet(urlString);
	            		
	            		// Execute HTTP Get Request
	            		response = httpclient.execute(httpget);
	            		entity = response.getEntity();
	            		String responseString = EntityUtils.toString(entity);
	            		// Each fetch creates its own client, and shutting it down after the body
	            		// is read releases its connections.
	            		httpclient.getConnectionManager().shutdown();
	            		Log.w("----------", responseString);
	            		JSONObject json = new JSONObject(responseString);
	            		
	            		// Walks response.groups until optJSONObject returns null past the end,
	            		// keeping items only from groups whose type is "nearby", in any letter
	            		// case.
	            		JSONArray groupArray = json.getJSONObject("response").getJSONArray("groups");
	            		int groupIndex = 0;
	            		JSONObject groupObject; 
	            		while ((groupObject = groupArray.optJSONObject(groupIndex)) != null)
	            		{
	            			if (groupObject.getString("type").equalsIgnoreCase("nearby"))
	            			{
	            				// Go through the items and add them to the list
	            				JSONArray itemArray = groupObject.getJSONArray("items");
	            				int itemIndex = 0;
	            				JSONObject itemObject;
	            				while ((itemObject = itemArray.optJSONObject(itemIndex)) != null)
	            				{
	            					String name = itemObject.getString("name");
	            					JSONObject locationObject = itemObject.getJSONObject("location");
	            					// Missing distance, lat or lng become 0, and missing state,
	            					// city or country become "".
	            					int distance = locationObject.has("distance") ? locationObject.getInt("distance") : 0;
	            					double latitude = locationObject.has("lat") ? locationObject.getDouble("lat") : 0;
	            					double longitude = locationObject.has("lng") ? locationObject.getDouble("lng") : 0;
	            					String state = locationObject.has("state") ? locationObject.getString("state") : "";
	            					String city = locationObject.has("city") ? locationObject.getString("city") : "";
	            					String country = locationObject.has("country") ? locationObject.getString("country") : "";
	            					newNearbyLocationArray.add(new LocationData(name, latitude, longitude, distance, state, city, country));
	            					itemIndex++;
	            				}
	            				
	            			}
	            			groupIndex++;
	            		}
	            		// An empty result keeps the previous list in place.
	            		if (newNearbyLocationArray.size() > 0) mNearbyLocationArray = newNearbyLocationArray;
					}
					catch (Exception e)
					{
						// Any network or JSON error also leaves the previous list untouched.
						e.printStackTrace();
					}
					finally {
						// The changed flag was reset at the start, so a failed fetch is not retried
						// until the location changes again.
						mNearbyLocationThreadRunning = false;
					}
				}
			};
			new Thread(r).start();
		}
	}
}
