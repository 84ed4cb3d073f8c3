package com.quaritec.djremixindia2020;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages for the Googleplay classes, on the store this build is made for.
 */
final class MarketLinks {
    enum Store { GOOGLE_PLAY, AMAZON, CUSTOM }

    /**
     * The store this build is made for; other builds chose it by flavour, a Maven build sets it
     * here.
     */
    static Store store = Store.GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazon() {
        return store == Store.AMAZON;
    }

    static boolean usesCustomStore() {
        return store == Store.CUSTOM;
    }

    /**
     * The app id of a sublink such as details?id=com.example.app, or "" when it names none.
     */
    static String toAmazonAppId(String sublink) {
        // Only details? sublinks carry an app id; any other sublink gives "".
        String appId = null;
        if (sublink.startsWith("details?")) {
            appId = Uri.parse("market://" + sublink).getQueryParameter("id");
        }
        // Never null, so callers can use the result without a check.
        return appId != null ? appId : "";
    }

    /**
     * The custom store's URL for the sublink, or "" when no custom store URL is set.
     */
    static String getCustomStoreUrl(Context context, String sublink) {
        String storeUrl = context.getString(R.string.custom_store_url);
        // An empty custom_store_url resource means no custom store, rather than a bare sublink.
        return storeUrl.length() > 0 ? storeUrl + sublink : "";
    }

    /**
     * Views the uri, else the fallback URL; a toast tells when neither can be opened.
     */
    static void open(Context context, String uri, String fallbackUrl) {
        try {
            // Only ActivityNotFoundException moves on to the fallback; any other exception
            // propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
