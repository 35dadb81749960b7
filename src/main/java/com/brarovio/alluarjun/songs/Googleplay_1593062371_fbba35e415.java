package com.brarovio.alluarjun.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593062371_fbba35e415 {
    public void runIntent(Context callerContext){
        // The application context is used only to read the resource. Launching the store and
        // showing the toast use the caller's context.
        Context context = callerContext.getApplicationContext();
        String subLink = context.getResources().getString(R.string.Googleplay_1593062371_fbba35e415_sublink);

            if (MarketLauncher.isAmazon()) {
                String amazonAppId = MarketLauncher.getAmazonAppId(subLink);
                // When the sublink yields no Amazon id, the user sees a short toast instead of a
                // store page.
                if (amazonAppId.length() > 0) {
                    MarketLauncher.launchMarket(callerContext, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
                } else {
                    Toast.makeText(callerContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                }
            } else if (MarketLauncher.isSamsung()) {
                String samsungAppLink = MarketLauncher.getSamsungAppLink(callerContext, subLink);
                // When no Samsung link is found, nothing happens and no message is shown.
                if (samsungAppLink != null && !samsungAppLink.equals("")) {
                    MarketLauncher.launchMarket(callerContext, samsungAppLink, samsungAppLink);
                }
            } else {
                String googlePlayUrl = "http://play.google.com/store/";
                if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                    googlePlayUrl = "http://play.google.com/store/apps/";
                } else if (subLink.startsWith("dev?")) {
                    googlePlayUrl = "https://play.google.com/store/apps/";
                }
                MarketLauncher.launchMarket(callerContext, "market://" + subLink, googlePlayUrl + subLink);
            }
        }
}
