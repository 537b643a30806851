/*
 * Sends shares queued while offline. Each run scans the app's private files for names starting
 * "sharelater" and ending ".properties", loads each one into Properties and posts it with
 * Utils.postImage. A file is deleted only when the post returns "success".
 */
package com.peltato;

import android.app.IntentService;
import android.content.Intent;

import java.io.InputStream;
import java.util.Properties;

public class ShareService extends IntentService {

	public ShareService() {
		super("ShareService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on a worker thread, one Intent at a time, so the blocking
		// uploads do not touch the main thread.
		String[] fileNames = fileList();
		for (int i = 0; i < fileNames.length; i++) {
			String fileName = fileNames[i];
			if (fileName.startsWith("sharelater") && fileName.endsWith(".properties")) {
				try {
					//Read a properties file.
					Properties properties = new Properties();
					try (InputStream fis = openFileInput(fileName)) {
						properties.load(fis);
					}
					
					//upload the image.
					String result = Utils.postImage(properties, ShareService.this);
					
					//Delete the properties files once the upload succeeded.
					if ("success".equals(result)) {
						deleteFile(fileName);
						deleteFile(fileName+".properties");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
