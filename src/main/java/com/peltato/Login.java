/*
 * Collects a username and password and hands them to Utils.login, closing with RESULT_OK when the
 * answer is "success" and showing any other answer in an alert. A second route runs through
 * CreateAccount, which is started for a result. When CreateAccount returns, Login closes if a
 * username is now stored, whatever the result code.
 */
package com.peltato;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the username and password; HomeActivity starts it when no login is stored.
 */
public class Login extends BaseActivity {
	/**
	 * Request code for CreateAccount, checked again in onActivityResult.
	 */
	private static final int ACTIVITY_CREATEACCOUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		Button loginButton = (Button) findViewById(R.id.login_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		Button createAccountButton = (Button) findViewById(R.id.login_createaccount);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Login.this, CreateAccount.class), ACTIVITY_CREATEACCOUNT);
			}
		});
	}

	private void login() {
		String username = ((EditText) findViewById(R.id.login_username)).getText().toString();
		String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		String result = Utils.login(this, username, password);

		// Any other string is the service's own message, such as "Wrong password.", and is shown
		// as it stands.
		if (result.equals("success")) {
			setResult(RESULT_OK);
			finish();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(getString(android.R.string.dialog_alert_title))
				.setMessage(result)
				.setCancelable(true)
				.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// CreateAccount stores the username once the new account is logged in.
		String username = getSharedPreferences("photoSharePrefs", MODE_PRIVATE).getString("username", "");
		// The result code is not read, so leaving CreateAccount with Back while nothing is stored
		// keeps Login open.
		if (requestCode == ACTIVITY_CREATEACCOUNT && !username.equals("")) {
			finish();
		}
	}
}
