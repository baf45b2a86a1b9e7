package com.mivorio.dev137436.app252893;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The one audio player that every audio screen drives.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
