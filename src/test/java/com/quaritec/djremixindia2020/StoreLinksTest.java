/*
 * Checks how the two Googleplay_ classes open store links, depending on the static
 * MarketLinks.store choice. Each test calls runIntent on a context, then takes the next activity
 * the shadow recorded as started and compares its data URL; when nothing is started, it checks the
 * toast text instead. Because store is static, it is reset after every test.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @After
    public void resetStore() {
        // Without this reset, a store chosen in one test would carry over into the next test.
        MarketLinks.store = MarketLinks.Store.GOOGLE_PLAY;
    }

    /**
     * Pops the next started activity, so each call consumes one start; returns null when no
     * activity was started.
     */
    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** Only the given URL has an activity; every other link fails to open. */
    private void onlyHandled(String url) {
        // With activity checking on, startActivity fails for any intent that resolves to no
        // activity; only the URL registered below resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void googlePlayOpensTheMarketLinkElseTheWebLink() {
        // With checking off, every link opens, so the first choice, the market scheme, is
        // recorded.
        new Googleplay_1591499018_3672c77f87().runIntent(activity);
        assertEquals("market://details?id=com.quaritec.djremixindia2020", opened());
        new Googleplay_1591499070_722bc60878().runIntent(activity);
        assertEquals("market://developer?id=Quaritec", opened());

        // Once the market link is unhandled, the developer link falls back to its web URL, while
        // the app link opens nothing and shows the failure toast.
        onlyHandled("http://play.google.com/store/apps/developer?id=Quaritec");
        new Googleplay_1591499070_722bc60878().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/developer?id=Quaritec", opened());
        new Googleplay_1591499018_3672c77f87().runIntent(activity);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonNeedsAnAppIdFromTheSublink() {
        // The app link maps to the amzn scheme with the package name.
        MarketLinks.store = MarketLinks.Store.AMAZON;
        new Googleplay_1591499018_3672c77f87().runIntent(activity);
        assertEquals("amzn://apps/com.quaritec.djremixindia2020", opened());

        // The developer link opens nothing under this store and the failure toast is shown.
        new Googleplay_1591499070_722bc60878().runIntent(activity);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreOpensItsUrlOnlyWhenOneIsSet() {
        MarketLinks.store = MarketLinks.Store.CUSTOM;
        new Googleplay_1591499018_3672c77f87().runIntent(activity);
        // With the custom_store_url resource as built, nothing opens.
        assertNull(opened());

        final Resources base = activity.getResources();
        // Only custom_store_url is overridden; every other string id is delegated to the real
        // resources.
        Context withStore = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.custom_store_url ? "https://store.example/" : base.getString(id);
                    }
                };
            }
        };
        new Googleplay_1591499018_3672c77f87().runIntent(withStore);
        // The custom URL is followed by "details?id=" and the package name.
        assertEquals("https://store.example/details?id=com.quaritec.djremixindia2020", opened());
    }
}
