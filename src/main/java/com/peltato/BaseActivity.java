package com.peltato;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Parent of every screen: the top bar and the options menu.
 */
public class BaseActivity extends Activity {

	/**
	 * Home goes back to HomeActivity; a screen opened with a "backIconResourceId" extra shows that
	 * icon on the home button instead and returns to the screen that opened it. Take picture asks
	 * HomeActivity to open the camera.
	 */
	protected void initTopMenuButtons() {
		// 0 means the extra is absent and is never a valid resource id, so it selects the plain
		// home button.
		final int backIconResourceId = getIntent().getIntExtra("backIconResourceId", 0);
		Button homeButton = (Button)findViewById(R.id.globalMenuGoHome);
		if (backIconResourceId != 0) {
			homeButton.setText(R.string.shareBack);
			homeButton.setCompoundDrawablesWithIntrinsicBounds(backIconResourceId, 0, 0, 0);
		}
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns to the screen that opened this one instead of starting HomeActivity.
				if (backIconResourceId != 0) finish();
				else goHome(null);
			}
		});

		Button takePictureButton = (Button)findViewById(R.id.globalMenuTakePicture);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome(HomeActivity.TAKE_PICTURE_ACTION);
			}
		});
	}

	private void goHome(String action) {
		Intent i = new Intent(this, HomeActivity.class);
		// Clears the screens above HomeActivity from the back stack, so Back from Home does not
		// return to them.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setAction(action);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mainmenu) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
