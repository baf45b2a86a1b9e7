/*
 * Reads a map that AudioCacheSaver wrote as raw Parcel bytes into the same files directory, and
 * broadcasts the result to this package only. A missing file still gives LOADED, with an empty
 * map. A read or decode failure switches the action to ERROR, and the empty map is still sent.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from its private file and reports LOADED with it, or ERROR; a file
 * that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
		Intent reply = new Intent("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map = new AudioCacheMap();
		File file = new File(getFilesDir(), filename);
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try (FileInputStream in = new FileInputStream(file)) {
				byte[] bytes = in.readAllBytes();
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the read position at the end of the data, so it has to be
				// rewound before the creator reads the fields.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				reply.setAction("com.mivorio.dev137436.app252893.AudioCacheLoader.broadcast.ERROR");
			} finally {
				parcel.recycle();
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
		reply.putExtra("com.mivorio.dev137436.app252893.extra.AUDIO_CACHE", map);
		sendBroadcast(reply);
	}
}
