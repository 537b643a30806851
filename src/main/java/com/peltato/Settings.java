/*
 * Settings screen with three buttons. Two of them open AuthenticatedWebView on a web page built
 * from a string resource plus "?username=" and the username stored in the "photoSharePrefs"
 * preferences. The third logs out and returns to HomeActivity.
 */
package com.peltato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Settings extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		initTopMenuButtons();
		
		//Setup the account settings button.
		Button accountSettingsButton = (Button) findViewById(R.id.settingsAccountSettings);
		accountSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Settings.this, AuthenticatedWebView.class);
				SharedPreferences settings = Settings.this.getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
    			// The username is read when the button is clicked, not when the screen is created,
    			// so a change made after the screen opened is used. With no stored name the
    			// default "" gives a URL ending in "?username=".
    			String username = settings.getString("username", "");
				String urlString = getString(R.string.accountSettingsWebpage)+ "?username=" + username;
				i.putExtra("url",urlString);
				i.putExtra("backIconResourceId",R.drawable.settings);
				startActivity(i);
			}
		});
		
		//Setup the configure services button.
		Button configureServicesButton = (Button) findViewById(R.id.settingsLinkedAccounts);
		configureServicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Settings.this, AuthenticatedWebView.class);
				SharedPreferences settings = Settings.this.getSharedPreferences("photoSharePrefs",Context.MODE_PRIVATE);
    			String username = settings.getString("username", "");
				// This builds the same kind of URL as the account button, but from the
				// linked-accounts page resource.
				String urlString = getString(R.string.linkedAccountsWebpage) + "?username=" + username;
				i.putExtra("url",urlString);
				i.putExtra("backIconResourceId",R.drawable.settings);
				startActivity(i);
			}
		});
		
		//Setup the logoff button.
		Button logoutButton = (Button) findViewById(R.id.settings_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout runs before HomeActivity starts.
				Utils.logout(Settings.this);
				Intent i = new Intent(Settings.this, HomeActivity.class);
				// If HomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
				// activities above it, including this one, so Back does not return here after
				// logging out.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
	}
}
