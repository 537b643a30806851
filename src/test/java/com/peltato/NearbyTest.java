/*
 * Checks how Share fills its where box from the device position. With every location provider
 * enabled at one position, the nearby places appear in the box's popup, and the chosen place is
 * sent along with the phone's coordinates. With every provider disabled, the list stays empty and
 * only the typed name reaches the member page.
 */
package com.peltato;

import static com.peltato.AppTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	private static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void shareOffersNearbyPlacesAndSendsTheChosenOne() throws Exception {
		String username = loggedInUser();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.7879);
		fix.setLongitude(-122.4074);
		// Each provider gets the same position and is enabled, so whichever provider the app asks,
		// it reads these coordinates.
		for (String provider : locationManager().getAllProviders()) {
			shadowOf(locationManager()).setProviderEnabled(provider, true);
			shadowOf(locationManager()).setLastKnownLocation(provider, fix);
		}
		NearbyService nearby = registerNearbyService();
		// Waits for the nearby lookup to produce a list, so the popup opened below has places to
		// show.
		idleUntil(() -> nearby.getNearbyLocations() != null);

		Share share = ShareTest.openShare(1);
		ComboBox where = (ComboBox) share.findViewById(R.id.where);
		where.performClick();
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		// Items read as the place name and its distance in metres from the position above, for
		// example 14m for Union Square and 1471m for Ferry Building.
		assertEquals(5, menu.getListView().getAdapter().getCount());
		assertEquals("Union Square (14m)", menu.getListView().getAdapter().getItem(0));
		assertEquals("Ferry Building (1471m)", menu.getListView().getAdapter().getItem(1));
		menu.performItemClick(1);
		assertEquals("Ferry Building (1471m)", where.getText().toString());
		ShareTest.pressDone(share);

		String page = get("member/" + username);
		// The place fields come from the chosen venue, while the phone fields repeat the position
		// set at the top of the test.
		for (String field : new String[] { "place_name=Ferry Building", "place_latitude=37.7955", "place_longitude=-122.3937",
				"place_state=CA", "place_country=US", "phone_latitude=37.7879", "phone_longitude=-122.4074" }) {
			assertTrue(field, page.contains(field));
		}
	}

	@Test
	public void withoutLocationNoPlacesAndTypedNameIsSentAlone() throws Exception {
		String username = loggedInUser();
		for (String provider : locationManager().getAllProviders()) {
			shadowOf(locationManager()).setProviderEnabled(provider, false);
		}
		Share share = ShareTest.openShare(1);
		ComboBox where = (ComboBox) share.findViewById(R.id.where);
		// With no provider enabled, the box offers nothing and the user must type a place.
		assertEquals(0, where.getAdapter().getCount());
		where.setText("My garden");
		ShareTest.pressDone(share);

		String page = get("member/" + username);
		assertTrue(page.contains("place_name=My garden"));
		// A typed name has no venue behind it, so no place coordinates are sent, while
		// phone_latitude still goes out, as 0.
		assertFalse(page.contains("place_latitude"));
		assertTrue(page.contains("phone_latitude=0"));
	}
}
