package com.quaritec.djremixindia2020;

import android.widget.Toast;

final class Audioplayer_1594471925_dba27e05ac$19
implements Runnable {
    final Audioplayer_1594471925_dba27e05ac activity;

    Audioplayer_1594471925_dba27e05ac$19(Audioplayer_1594471925_dba27e05ac activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Only dialog 3 is closed; no track fields are changed when the info cannot be fetched.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
