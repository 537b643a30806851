/*
 * Registers a new account by posting the name, email, username, password and a token from
 * Utils.createToken to the URL held in a string resource, then reads a JSON reply. On success it
 * stores the first cookie in the client's store as the session cookie, saves the username and
 * password to the "photoSharePrefs" preferences, and finishes. On failure it shows an alert with
 * one field's message or a generic text. The login button only finishes this activity.
 */
package com.peltato;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateAccount extends BaseActivity {
	private static final int ACTIVITY_LOGIN = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createaccount);

		Button createAccountButton = (Button) findViewById(R.id.createaccount_create);
    	createAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createAccount();
			}
    	});
    	
    	Button loginButton = (Button) findViewById(R.id.createaccount_login);
    	loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
    	});
	}
	
	private void createAccount() {
		EditText editText = (EditText) findViewById(R.id.createaccount_name);
		String name = editText.getText().toString();

		editText = (EditText) findViewById(R.id.createaccount_email);
		String email = editText.getText().toString();

		editText = (EditText) findViewById(R.id.createaccount_username);
		String username = editText.getText().toString();
		
		editText = (EditText) findViewById(R.id.createaccount_password);
		String password = editText.getText().toString();
	
		String urlString = getString(R.string.phpCreateAccount);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("name", name));
	    nameValuePairs.add(new BasicNameValuePair("email", email));
	    nameValuePairs.add(new BasicNameValuePair("username", username));
	    nameValuePairs.add(new BasicNameValuePair("password", password));
	    nameValuePairs.add(new BasicNameValuePair("token", Utils.createToken(username)));
	    
	    boolean success = false;
	    String errorMessage = null;
	    
    	try {
    		DefaultHttpClient httpclient = Utils.createHttpClient(this);
    		
    		// Clearing the store first means the cookies read after a successful reply were all
    		// set during this request.
    		httpclient.getCookieStore().clear();
    		
    		HttpPost httppost = new HttpPost(urlString);
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		HttpResponse response = httpclient.execute(httppost);
	    	HttpEntity entity = response.getEntity();
    		String responseString = EntityUtils.toString(entity);
    		
    		JSONObject json = new JSONObject(responseString);
    		// A missing or non-boolean "success" throws JSONException, which ends in the catch
    		// with the generic message.
    		success = json.getBoolean("success");
    		
    		// Only one message is shown, checked in the order username, password, name, email. For
    		// example, {"email":"taken","password":"short"} shows "short". If "message" is not an
    		// object, getJSONObject throws and the catch applies.
    		if (!success) {
    			JSONObject msgObj = json.getJSONObject("message");
    			if (msgObj.has("username")) {
    				errorMessage = msgObj.getString("username");
    			} else if (msgObj.has("password")) {
    				errorMessage = msgObj.getString("password");
    			} else if (msgObj.has("name")) {
    				errorMessage = msgObj.getString("name");
    			} else if (msgObj.has("email")) {
    				errorMessage = msgObj.getString("email");
    			} else {
    				errorMessage = getString(R.string.createAccountFailed);
    			}
    		} else {
    			// successful account creation
    			// save the session token
    			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
    			// An empty cookie list throws IndexOutOfBoundsException here, which the catch
    			// turns into the generic failure.
    			Cookie cookie = cookies.get(0);
    			Utils.saveSessionCookie(this, cookie);
    		}
    	} catch (Exception e) {
    		// Resetting the flag matters when an exception follows a true "success", such as one
    		// thrown by saveSessionCookie. Without it the preferences would still be written and
    		// the activity would finish.
    		success = false;
    		errorMessage = "Account creation failed.";
	    	e.printStackTrace();
	    	Log.e("CreateAccount", ":" + e.getMessage());
	    }
	    
		// The username saved here is what isLoggedIn later reads.
		if (success) {
			// save the account info to preferences
        	SharedPreferences.Editor editor = getSharedPreferences("photoSharePrefs", MODE_PRIVATE).edit();
    		editor.putString("username", username);
    		editor.putString("password", password);
        	editor.commit();
        
    		// success, continue to the app
    		finish();
    	} else {
			// show the error condition
			new AlertDialog.Builder(this)
				.setTitle(getString(android.R.string.dialog_alert_title))
				.setMessage(errorMessage)
				.setCancelable(true)
				.show();
    	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
        // The result finishes this activity only for request code 0 and only once a username has
        // been stored.
        if (requestCode == ACTIVITY_LOGIN && isLoggedIn()) {
            finish();
        }
	}
	
    private boolean isLoggedIn() {
    	// A missing key defaults to "", so the method returns true only when a non-empty username
    	// is stored.
    	SharedPreferences prefs = getSharedPreferences("photoSharePrefs", MODE_PRIVATE);
    	String username = prefs.getString("username", "");
    	return !username.equals("");
    }
}
