/*
 * Requests music-stream audio focus from the system AudioManager and registers itself as the
 * focus-change callback. Later changes are passed to an AudioFocusListener: a gain calls
 * onFocusGained, a full or transient loss calls onFocusLost(false), and a duckable transient loss
 * calls onFocusLost(true).
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    AudioFocusListener focusListener;

    public AudioFocusHelper(Context ctx, AudioFocusListener listener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    public boolean requestFocus(int durationHint) {
        // durationHint is passed through as the focus gain type. The method returns true only when
        // the request is granted at once; any other result gives false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint));
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // With no listener, focus changes are dropped, and change codes outside the switch cases
        // are ignored.
        if (null != focusListener) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // focus regained
                    focusListener.onFocusGained();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // focus lost, ducking not allowed
                    focusListener.onFocusLost(false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // focus lost briefly, playback may continue at a lower volume
                    focusListener.onFocusLost(true);
                    break;
            }
        }
    }
}
