/*
 * Sets up NetworkUtils with the application object each time the process starts.
 */
package com.quaritec.djremixindia2020;

import android.app.Application;

public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
