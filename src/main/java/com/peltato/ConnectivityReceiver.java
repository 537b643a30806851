/*
 * Starts ShareService on each received broadcast for which Utils.isNetworkAvailable(context,
 * false) reports a usable network.
 */
package com.peltato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver
{
	public void onReceive(final Context context, final Intent intent )
	{
		if (Utils.isNetworkAvailable(context, false)) {
			Intent shareService = new Intent(context, ShareService.class);
			context.startService(shareService);
		}
	}
}
