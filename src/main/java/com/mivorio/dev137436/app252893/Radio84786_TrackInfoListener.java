/*
 * Metadata listener for one audio item. Once loading finishes it closes the progress dialog,
 * clears the pending task and item, and copies the item's title and description plus the loaded
 * artist, album and year into the radio's track info fields. It then blanks Shoutcast, resets
 * scrolling and opens the track info dialog.
 */
package com.mivorio.dev137436.app252893;

final class Radio84786_TrackInfoListener implements MetadataListener {
    final Radio84786 radio;
    final AudioItem item;

    Radio84786_TrackInfoListener(final Radio84786 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        radio.removeDialog(3);
        radio.trackInfoTaskHolder = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same fields the plain track info
        // runnable sets.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
