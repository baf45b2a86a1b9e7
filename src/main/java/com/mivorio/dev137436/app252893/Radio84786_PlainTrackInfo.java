/*
 * Runnable that ends a track info request without metadata. It closes the progress dialog, clears
 * the pending task and item, and fills the radio's track info fields with only the item's title
 * and description. Artist, album, year and Shoutcast are blanked, scrolling is reset, and the
 * track info dialog opens.
 */
package com.mivorio.dev137436.app252893;

final class Radio84786_PlainTrackInfo implements Runnable {
    final Radio84786 radio;
    final AudioItem item;

    Radio84786_PlainTrackInfo(final Radio84786 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        radio.removeDialog(3);
        radio.trackInfoTaskHolder = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
