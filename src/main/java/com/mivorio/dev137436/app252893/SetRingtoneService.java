/*
 * Saves one audio item into the public alarms, notifications or ringtones folder, chosen by
 * RINGTONE_TYPE. It registers the file with the media store with the matching flag and sets it as
 * the device default for that type. The audio comes from the app's assets or over HTTP. Whatever
 * happens, exactly one broadcast goes back to this app: NS plus RINGTONE_SET on success, or NS
 * plus ERROR after any exception.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the device's sounds and makes it the default ringtone, notification or alarm
 * sound; reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix for both the request extras and the reply actions.
	 */
	private static final String NS = "com.mivorio.dev137436.app252893.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(NS + "AUDIO_ITEM");
		String folder = intent.getStringExtra(NS + "AUDIO_FOLDER");
		// Defaults to the ringtone type; any type other than alarm or notification also goes to
		// the ringtones folder.
		int type = intent.getIntExtra(NS + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			// The file takes the last path segment of the item's URL, so a later item with the
			// same name overwrites the earlier copy.
			File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
			HttpURLConnection connection = null;
			InputStream in;
			// Asset items are read from the given asset folder, or from the asset root when no
			// folder is given, using the URL as the relative path.
			if (item.isLocalAsset()) {
				in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
			} else {
				connection = HttpHelper.openConnection(item.url, "audio/*", null, 30000, 60000);
				in = connection.getInputStream();
			}
			// Both streams close after the copy, and the connection is dropped in finally even
			// when the copy fails.
			try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
				src.transferTo(out);
			} finally {
				if (connection != null) connection.disconnect();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only the flag that matches the requested type is set to true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// The default points at the new media store row, not at the file path.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the copy, the insert or the default change leads to the ERROR
			// reply.
			result = "ERROR";
		}
		Intent reply = new Intent(NS + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the reply within this app.
		reply.setPackage(getPackageName());
		sendBroadcast(reply);
	}
}
