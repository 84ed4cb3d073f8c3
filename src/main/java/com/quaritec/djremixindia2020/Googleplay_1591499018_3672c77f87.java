/*
 * Builds a store link from a string resource and opens it through MarketLinks. Amazon takes
 * precedence, then a custom store, then Google Play, with a toast only when no Amazon app id can
 * be derived.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;
import android.widget.Toast;

/*
* Opens the store page given by this class's sublink resource.
*/

public class Googleplay_1591499018_3672c77f87
{
    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1591499018_3672c77f87_sublink);
        
        // On Amazon the sublink must yield an app id; an empty id shows a toast instead.
        if (MarketLinks.isAmazon()) {
            String appId = MarketLinks.toAmazonAppId(sublink);
            if (appId.length() > 0)
                MarketLinks.open(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketLinks.usesCustomStore()) {
            String storeUrl = MarketLinks.getCustomStoreUrl(context, sublink);
            // A null or empty custom store URL does nothing, with no message to the user.
            if (storeUrl != null && !storeUrl.equals(""))
                MarketLinks.open(context, storeUrl, storeUrl);
        } else {
            String url;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                url = "http://play.google.com/store/apps/";
            else if (sublink.startsWith("dev?"))
                url = "https://play.google.com/store/apps/";
            else
                url = "http://play.google.com/store/";
            MarketLinks.open(context, "market://" + sublink, url + sublink);
        }
    }
}
