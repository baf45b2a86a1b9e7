/*
 * Mirrors AudioCacheLoader. The map's Parcel bytes go to a private file under the given name,
 * replacing any earlier one, and the outcome is broadcast to this package as the SAVED or ERROR
 * action.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map to a private file and reports SAVED or ERROR with its name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app252893.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Any I/O or runtime failure lands here, including a missing map extra, and the reply
			// is still sent with the file name.
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent reply = new Intent("com.mivorio.dev137436.app252893.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
