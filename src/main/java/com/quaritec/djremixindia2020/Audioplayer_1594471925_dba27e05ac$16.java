package com.quaritec.djremixindia2020;

final class Audioplayer_1594471925_dba27e05ac$16
implements AudioResolver.ResultListener {
    final Audioplayer_1594471925_dba27e05ac activity;
    final AudioItem item;

    Audioplayer_1594471925_dba27e05ac$16(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult aResult) {
        Audioplayer_1594471925_dba27e05ac.handleResult(this.activity, this.item, aResult);
    }

    @Override
    public final void onError(String aErrorString, int aErrorCode) {
        // Only error codes -3 and -1 are stored for display; all other errors are ignored.
        if(aErrorCode == -3 || aErrorCode == -1) {
            this.activity.lastErrorMessage = aErrorString;
        }
    }
}
