package com.quaritec.djremixindia2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: builds the launcher activity under Robolectric and prints what its screen lists.
 * Run with: mvn -B -q test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        // With no actions given, the driver records no broadcasts. It only runs the services the
        // activity starts.
        ServiceDriver driver = new ServiceDriver();
        ActivityController<Audioplayer_1594471925_dba27e05ac> controller =
                Robolectric.buildActivity(Audioplayer_1594471925_dba27e05ac.class);
        System.out.println(controller.get().getString(R.string.app_name));
        for (String title : PlayerTest.start(driver, controller))
            System.out.println("  " + title);
        // Destroy every service so none outlives this run.
        driver.stopAll();
    }
}
