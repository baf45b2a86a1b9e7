/*
 * Runnable for a failed track info request: it closes the radio's progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app252893;

import android.widget.Toast;

final class Radio84786_TrackInfoFailure
    implements Runnable
{
    final Radio84786 radio;

    Radio84786_TrackInfoFailure(final Radio84786 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
