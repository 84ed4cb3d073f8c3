package com.quaritec.djremixindia2020;

final class Audioplayer_1594471925_dba27e05ac$18
implements Runnable {
    final Audioplayer_1594471925_dba27e05ac activity;
    final AudioItem item;

    Audioplayer_1594471925_dba27e05ac$18(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1594471925_dba27e05ac.resetTrackInfo(this.activity);
        Audioplayer_1594471925_dba27e05ac.hideLoadingState(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1594471925_dba27e05ac.refreshTrackViews(this.activity);
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
