package com.quaritec.djremixindia2020;

final class Audioplayer_1594471925_dba27e05ac$17
implements TrackInfoListener {
    final Audioplayer_1594471925_dba27e05ac activity;
    final AudioItem item;

    Audioplayer_1594471925_dba27e05ac$17(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo aTrackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the details; that order avoids both
        // being on screen at once.
        this.activity.removeDialog(3);
        Audioplayer_1594471925_dba27e05ac.resetTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;

        // If no track info comes back, the fields are set to empty strings, not null, so the views
        // show blanks.
        if(aTrackInfo != null) {
            this.activity.trackArtist = aTrackInfo.artist;
            this.activity.trackAlbum = aTrackInfo.album;
            this.activity.trackGenre = aTrackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1594471925_dba27e05ac.refreshTrackViews(this.activity);
        // The flag is set only after the views are refreshed, so anything checking it sees
        // complete fields.
        this.activity.trackInfoAvailable = true;
        Audioplayer_1594471925_dba27e05ac.hideLoadingState(this.activity);
        this.activity.showDialog(2);
    }
}
