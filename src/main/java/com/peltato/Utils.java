/*
 * Static helpers that decode images and read their orientation, check network and location access,
 * and post forms to a server for login, logout, image upload and an account lookup. Each server
 * call builds its client through createHttpClient, which attaches the session cookie stored as an
 * encoded string in the "photoSharePrefs" preferences. That cookie exists only after login or
 * saveSessionCookie has stored one, and login also saves the username and password that logout,
 * getSessionCookie and updateCachedSharableList later read. The nested ObjectSerializer turns the
 * cookie wrapper into a letter string for storage and back again. updateCachedSharableList fills
 * the three public static flags from the server's answer.
 */
package com.peltato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	/**
	 * Set only by updateCachedSharableList, which resets all three to false before reading the
	 * server's account list, and read from the class without locking.
	 */
	public	static	boolean	mFacebook = false;
	public	static	boolean	mTwitter = false;
	public	static	boolean	mFlickr = false;
	
	// Read file, subsampling as needed
	public	static	Bitmap	readBitmapLowMem(File f, int maxWidth, int maxHeight) {
		Bitmap	bm;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the image size; no pixels are decoded, so a huge file costs no
			// memory here.
			options.inJustDecodeBounds = true;
			FileInputStream	fileStream = new FileInputStream(f);
			BitmapFactory.decodeStream(fileStream, null, options);
			fileStream.close();
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			int	scale = 1;
			// Halves until both sides fit, because inSampleSize works best with powers of two.
			// Example: a 4000x3000 file with limits 2048x2048 halves once to 2000x1500, so scale
			// is 2. The decoded bitmap is about that size, not the exact limit.
			while (width_tmp > maxWidth || height_tmp > maxHeight) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale	*= 2;
			}
			
			// A second stream is opened because the first was consumed by the bounds pass.
			FileInputStream	fileStream2 = new FileInputStream(f);
			BitmapFactory.Options	bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = scale;
			bm = BitmapFactory.decodeStream(fileStream2, null, bmOptions);
			fileStream2.close();
		} catch (Exception e) {
			// Any failure, such as a missing file or an undecodable image, yields null rather than
			// an exception.
			bm = null;
		}
		
		return	bm;
	}
	
	public	static	boolean	isNetworkAvailable(Context context, boolean showErrorIfNotAvailable) {
		ConnectivityManager	connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo	info = connMgr.getActiveNetworkInfo();
		// Only checks that an active network exists, not that a server can be reached.
		boolean netAvail = (info != null);
		
		if (!netAvail && showErrorIfNotAvailable) {
			// The dialog needs a context that can show windows, such as an Activity, when
			// showErrorIfNotAvailable is true.
			new	AlertDialog.Builder(context).setTitle(context.getString(R.string.failure)).setMessage(context.getString(R.string.noNetwork)).setCancelable(true).show();
		}
		
		return	netAvail;
	}
	
	public	File	getFilesDir(Context context) {
		String state = Environment.getExternalStorageState();
		File baseDir = null;

		// When external storage is mounted, uses the app-specific folder under Android/data named
		// after this class's package, creating it if needed. Otherwise it falls back to the
		// internal files directory.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			baseDir	= new	File(Environment.getExternalStorageDirectory(), "/Android/data/" + Utils.class.getPackage().getName() + "/files/");

			baseDir.mkdirs();
		}

		if (baseDir == null) {
			baseDir = context.getFilesDir();
		}
		
		return	baseDir;
	}
	
	public	static	String	getRealPathFromURI(Uri contentUri, Activity activity) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String path = null;

		// A file: URI maps straight to a path. Any other URI is looked up through the content
		// resolver's media DATA column.
		if (contentUri.toString().startsWith("file:/")) {
			try {
				File f = new	File(new	URI(contentUri.toString()));
	
				path = f.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
			// A query the resolver cannot answer returns null to the caller.
			if (cursor == null) return null;
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			
			path = cursor.getString(column_index);

			cursor.close();
		}

		return	path;
	}

	public	static	int	getRotationFromImage(String imagePath) {
		int	degrees = 0;

		try {
			ExifInterface	exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// Only the three pure rotations are mapped. Flipped, transposed, undefined or
			// unreadable EXIF orientations all give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;

				case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;

				case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			}
		} catch (Exception e) {			
		}

		return degrees;
	}

	// Verifies that the device has location services and that service is running.
	public	static	boolean	isLocationServiceAvailable(Context context, boolean showErrorIfNotAvailable) {
		boolean	locationServiceRunning = false;
		LocationManager	mLocator;
		Criteria locationCriteria = new Criteria();
		String	locationProvider;
		
		try {
			mLocator = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			
			locationCriteria.setAltitudeRequired(false);
			locationCriteria.setBearingRequired(false);
			locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// With enabledOnly set to true, a provider is returned only if it is enabled, so a
			// non-null result means some provider that meets the coarse criteria is switched on.
			locationProvider = mLocator.getBestProvider(locationCriteria, true);
			
			if (locationProvider != null) {
				locationServiceRunning = true;
			}
			
			if (!locationServiceRunning && showErrorIfNotAvailable) {
				new	AlertDialog.Builder(context).setTitle(context.getString(R.string.failure)).setMessage(context.getString(R.string.noGps)).setCancelable(true).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return	locationServiceRunning;
	}
	
	public	static	DefaultHttpClient	createHttpClient(Context context) {
		HttpParams	httpParameters = new BasicHttpParams();
		// The connection timeout is 150 seconds and the read timeout is 10 seconds. A stalled read
		// fails long before a slow connect does.
		int	timeoutConnection = 150000; // Milliseconds
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int	timeoutSocket = 10000; // Milliseconds
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient	httpClient = new DefaultHttpClient(httpParameters);
		// Passes false so no login is attempted. login itself calls createHttpClient, and passing
		// true here could loop back into login.
		Cookie	cookie = getSessionCookie(context, false);
		
		if (cookie != null) {
			// An expired cookie is left out, so the request goes without a session.
			if (!cookie.isExpired(new Date())) {
				httpClient.getCookieStore().addCookie(cookie);
			}
		}
		
		return	httpClient;
	}
	
	public	static	void	saveSessionCookie(Context context, Cookie cookie) {
		// Cookie is wrapped so it can go through Java serialization. It is then stored as a letter
		// string under "sessionCookie".
		SerializableCookie	sCookie = new	SerializableCookie(cookie);
		SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor	editor = settings.edit();
		
		try {
			// If serialization fails, nothing is put, but commit still runs and the old stored
			// cookie stays.
			editor.putString("sessionCookie", ObjectSerializer.serialize(sCookie));
		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();
	}
	
	public	static	void	deleteSessionCookie(Context context) {
		SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor	editor = settings.edit();
		
		try {
			editor.remove("sessionCookie");
		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();
	}
	
	public	static	Cookie	getSessionCookie(Context context, boolean tryLoginIfNoCookie) {
		Cookie	cookie = null;
		
		// With tryLoginIfNoCookie true and a stored username, a missing or expired cookie triggers
		// a fresh login. The stored cookie is then read again below, so the caller gets the cookie
		// login just saved. A failed login returns whatever cookie was stored before, possibly
		// expired or null.
		if (tryLoginIfNoCookie) {
			SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
			String	storedUsername = settings.getString("username", "");
			String	storedPassword = settings.getString("password", "");
			
			if (!storedUsername.equals("")) {
				Cookie	sessionCookie = getSessionCookie(context, false);
				
				if (sessionCookie == null || sessionCookie.isExpired(new Date())) {
					login(context, storedUsername, storedPassword);
				}
			}
		}

		String sCookie = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE).getString("sessionCookie", null);
		
		if (sCookie != null) {
			try {
				// Deserialization errors or a stored value that cannot be decoded give null, just
				// as if no cookie were stored.
				SerializableCookie	serializableCookie = (SerializableCookie)ObjectSerializer.deserialize(sCookie);
				cookie = serializableCookie.getCookie();
			} catch (Exception e) {
				e.printStackTrace();
				cookie = null;
			}
		}
		
		return	cookie;
	}
	
	public	static	String	sha1(String password)
	{
		// Returns null if hashing throws, while md5 returns an empty string in that case.
		String	hashedPassword = null;
		
		try
		{
			hashedPassword = DigestUtils.shaHex(password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return	hashedPassword;
	}

	public	static	String	md5(String password)
	{
		String	hashedPassword = "";
		
		try
		{
			hashedPassword = DigestUtils.md5Hex(password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return	hashedPassword;
	}

	public	static	String	createToken(String username) {
		// The token is the SHA-1 hex of the MD5 hex of the username with a fixed suffix appended.
		// It is sent with login, logout and the account lookup.
		return	sha1(md5(username) + "poctos");
	}

	/**
	 * Returns the literal "success" on success. On failure it returns the server's username or
	 * password message, or the loginFailed resource string for other failures and exceptions.
	 */
	public	static	String	login(Context context, String username, String password) {
		String	URL_CONNECT = context.getString(R.string.phpLogin);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		boolean	success = false;
		
		nvps.add(new BasicNameValuePair("username", username));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("token", createToken(username)));

		String	errorMessage = null;
		
		try {
			DefaultHttpClient	httpclient = createHttpClient(context);
			
			// The store is emptied before the request so that, after a successful response, the
			// first cookie in the store is the one the server just set.
			httpclient.getCookieStore().clear();
			
			HttpPost	httppost = new HttpPost(URL_CONNECT);
			httppost.setEntity(new UrlEncodedFormEntity(nvps));
			
			HttpResponse	response = httpclient.execute(httppost);
			String responseString = EntityUtils.toString(response.getEntity());
		
			JSONObject	json = new	JSONObject(responseString);
			
			success = json.getBoolean("success");
			
			if (success) {
				// Assumes the server set at least one cookie. If none was set, the get throws and
				// the catch reports loginFailed.
				Cookie	cookie = httpclient.getCookieStore().getCookies().get(0);
				
				saveSessionCookie(context, cookie);
			} else {
				// A failed response must carry a "message" object; if it is absent, the JSON error
				// is caught and loginFailed is returned.
				JSONObject msgObj = json.getJSONObject("message");
				
				if (msgObj.has("username")) {
					errorMessage = msgObj.getString("username");
				} else if (msgObj.has("password")) {
					errorMessage = msgObj.getString("password");
				} else {
					errorMessage = context.getString(R.string.loginFailed);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			errorMessage = context.getString(R.string.loginFailed);
		}

		// Credentials are saved only after the cookie was stored, so getSessionCookie can later
		// log in again with them.
		if (success) {
			SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor	editor = settings.edit();
			
			editor.putString("username", username);
			editor.putString("password", password);
			editor.commit();
			
			errorMessage = "success";
		}
		
		return	errorMessage;
	}
	
	public	static	void	logout(Context context) {
		SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
		String	username = settings.getString("username", "");

		// The server is told about the logout only when a username is stored. Its reply is only
		// logged.
		if (!username.equals("")) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			
			nvps.add(new BasicNameValuePair("username", username));
			nvps.add(new BasicNameValuePair("token", createToken(username)));

			try {
				String URL_CONNECT = context.getString(R.string.phpLogout);

				DefaultHttpClient httpclient = createHttpClient(context);
		
				HttpPost httppost = new HttpPost(URL_CONNECT);
				httppost.setEntity(new UrlEncodedFormEntity(nvps));
		
				HttpResponse response = httpclient.execute(httppost);
				String responseString = EntityUtils.toString(response.getEntity());
		
				JSONObject json = new JSONObject(responseString);
		
				Log.w("Logout response", json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Local credentials and the cookie are cleared even if the server call failed or was
		// skipped.
		SharedPreferences.Editor	editor = settings.edit();
		
		editor.putString("username", "");
		editor.putString("password", "");
		editor.commit();
		
		deleteSessionCookie(context);
	}
	
	/**
	 * Every property, including imageFilePath itself, is sent as a UTF-8 text part before the
	 * "image" file part. It returns "success", the server's message when success is false, or
	 * "Upload failed" on any exception.
	 */
	public	static	String	postImage(Properties	properties, Context context) {
		String	URL_CONNECT = context.getString(R.string.phpShare);
		String	errorMessage = "Share failed";
		
		try {
			DefaultHttpClient	httpClient = createHttpClient(context);
			HttpPost	post;
			
			post = new HttpPost(URL_CONNECT);
			MultipartEntity	reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Enumeration<?>	keyEnum = properties.propertyNames();
			
			while (keyEnum.hasMoreElements()) {
				String	key = (String)keyEnum.nextElement();
				
				if (key != null && !key.equals("")) {
					String	value = properties.getProperty(key);
					
					StringBody	stringBody = new StringBody(value, Charset.forName("UTF-8"));
					
					reqEntity.addPart(key, stringBody);
				}
			}

			File	imageFile = new	File(properties.getProperty("imageFilePath"));
			File	tempFile=null;
			
			// Files over 500 KB are decoded at reduced size and written as a JPEG at quality 98 to
			// tempimage.jpg in internal storage, which replaces the original file in the upload.
			if (imageFile.length() > (500 * 1024)) { // Re-encode images over 500K, at most 1024px per side
				tempFile = new	File(context.getFilesDir(), "tempimage.jpg");
				if (tempFile.exists()) tempFile.delete();
				OutputStream	bos = new BufferedOutputStream(new FileOutputStream(tempFile));
				Bitmap	bitmap = readBitmapLowMem(imageFile, 2048, 2048);
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int	maxDim = 1024;
				
				// Scales so the longer side becomes 1024 and keeps the aspect ratio. Example: a
				// 2000x1500 bitmap gives factor 2000/1024 = 1.953125, so it becomes 1024x768.
				// Images already within 1024 on both sides are re-encoded without scaling.
				if (w > maxDim || h > maxDim) {
					double	scaleDownFactor;
					
					if (w > h) {
						scaleDownFactor = (double)w / maxDim;
					} else {
						scaleDownFactor = (double)h / maxDim;
					}
					
					int	newW = (int)(w / scaleDownFactor);
					int	newH = (int)(h / scaleDownFactor);
					
					Bitmap	newImageBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);

					newImageBitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
				}
				
				bos.flush();
				bos.close();

				imageFile = tempFile;
			}
			
			FileBody	bin = new	FileBody(imageFile);
			
			reqEntity.addPart("image", bin);
			post.setEntity(reqEntity);
			
			HttpResponse	httpResponse = httpClient.execute(post);
			HttpEntity	resEntity = httpResponse.getEntity();
			String	response = EntityUtils.toString(resEntity);
			JSONObject	json = new	JSONObject(response);
			
			boolean success = json.getBoolean("success");
			
			if (!success) {
				errorMessage = json.getString("message");
			}
			
			// The temporary file is removed only on this path, after a response was parsed.
			if (tempFile != null) {
				tempFile.delete();
			}
			
			return	success ? "success" : errorMessage;
		} catch (Exception e) {
			errorMessage = "Upload failed";
			e.printStackTrace();
		}
		
		return	errorMessage;
	}

	public	static	void	updateCachedSharableList(Context	context) {
		// Does nothing offline or when no username is stored, so the flags keep their previous
		// values.
		if (isNetworkAvailable(context, false)) {
			SharedPreferences	settings = context.getSharedPreferences("photoSharePrefs", Context.MODE_PRIVATE);
			String	username = settings.getString("username", "");
			
			if (!username.equals("")) {
				String	URL_CONNECT = context.getString(R.string.phpIsSharable);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
				
				nvps.add(new BasicNameValuePair("username", username));
				nvps.add(new BasicNameValuePair("token", createToken(username)));

				try {
					DefaultHttpClient	httpclient = createHttpClient(context);

					HttpPost	httppost = new HttpPost(URL_CONNECT);
					
					httppost.setEntity(new UrlEncodedFormEntity(nvps));
					
					HttpResponse	response = httpclient.execute(httppost);
					
					String	responseString = EntityUtils.toString(response.getEntity());
				
					JSONObject	json = new	JSONObject(responseString);
					
					// Flags are reset before the array is read, so an account missing from the
					// reply turns its flag off. A reply without "account" leaves all three false.
					mFacebook = mTwitter = mFlickr = false;
					
					JSONArray	accountArray = json.getJSONArray("account");
					
					// Account codes 1, 2 and 3 set mFacebook, mTwitter and mFlickr. Other codes
					// are ignored and duplicates are harmless.
					for (int i = 0; i < accountArray.length(); i++) {
						int	account = accountArray.getInt(i);
						
						if (account == 1) {
							mFacebook = true;
						} else if (account == 2) {
							mTwitter = true;
						} else if (account == 3) {
							mFlickr = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Converts Serializable objects to and from strings made only of the letters 'a' to 'p', so
	 * they fit in a preference string.
	 */
	static class ObjectSerializer {
		public	static	String serialize(Serializable obj) throws IOException {
			String	serializedString = null;
			
			if (obj == null) {
				// Null becomes the empty string, which deserialize turns back into null. A
				// serialization error returns null instead.
				serializedString = "";
			} else {
				try {
					ByteArrayOutputStream	serialObj = new ByteArrayOutputStream();
					ObjectOutputStream	objStream = new ObjectOutputStream(serialObj);
					objStream.writeObject(obj);
					objStream.close();
					serializedString = encodeBytes(serialObj.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return	serializedString;
		}
		
		/*	Turn the string serialized object back into an Object and return it		*/
		public	static	Object deserialize(String str) throws IOException {
			Object	deserializedObject = null;
			
			if (str != null && str.length() != 0) {
				try {
					ByteArrayInputStream	serialObj = new ByteArrayInputStream(decodeBytes(str));
					ObjectInputStream	objStream = new ObjectInputStream(serialObj);
					// Any error while decoding or reading the object, including a class mismatch,
					// yields null.
					deserializedObject = objStream.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return	deserializedObject;
		}
		
		/*	Encode each byte as two letters 'a'..'p', high nibble first		*/
		public	static	String	encodeBytes(byte bytes[]) {
			StringBuffer strBuf = new StringBuffer();
			
			for (int i=0; i<bytes.length; i++) {
				// The mask keeps the nibble in the range 0 to 15 even for negative bytes, whose
				// shift extends the sign. Example: 0x3C gives "dm", and -1 (0xFF) gives "pp".
				strBuf.append((char)(((bytes[i] >> 4) & 0xF) + 'a'));
				strBuf.append((char)((bytes[i] & 0xF) + 'a'));
			}
			
			return	strBuf.toString();
		}
	
		/*	Decode a string produced by encodeBytes back into bytes		*/
		public	static	byte[]	decodeBytes(String str) {
			// Expects an even-length string from encodeBytes. Example: "pp" gives 15<<4 = 240,
			// cast to byte as -16, plus 15, which is -1.
			byte[] bytes = new byte[str.length() / 2];
			
			for (int i=0; i< str.length(); i+=2) {
				char c = str.charAt(i);
				bytes[i/2] = (byte)((c - 'a') << 4);
				c = str.charAt(i+1);
				bytes[i/2] += (c - 'a');
			}
			
			return	bytes;
		}
	}
}
