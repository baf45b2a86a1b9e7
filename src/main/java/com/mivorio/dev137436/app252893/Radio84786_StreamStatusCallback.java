/*
 * Playback callback for one audio item. A resolved stream passes the item and media result to the
 * radio's showTrackInfo. Status reports of -3 or -1 store their message id in the radio's
 * lastBadHtml field, and every other status is ignored.
 */
package com.mivorio.dev137436.app252893;

final class Radio84786_StreamStatusCallback implements StationStatusTask.PlaybackCallback {
    final Radio84786 radio;
    final AudioItem item;

    Radio84786_StreamStatusCallback(final Radio84786 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamResolved(final MediaResult mediaResult) {
        radio.showTrackInfo(item, mediaResult);
    }

    @Override
    public final void onStatus(final String msgId, final int status) {
        // Only the error codes are remembered
        switch (status)
        {
            case -3:
            case -1:
            {
                radio.lastBadHtml = msgId;
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
