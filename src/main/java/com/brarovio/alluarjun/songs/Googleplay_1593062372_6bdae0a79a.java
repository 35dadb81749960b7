package com.brarovio.alluarjun.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593062372_6bdae0a79a {
    public void runIntent(Context Googleplay){
        Context context = Googleplay.getApplicationContext();
        String packageNameToOpen = context.getResources().getString(R.string.Googleplay_1593062372_6bdae0a79a_sublink);

            // Amazon devices get an app-store deep link with a web fallback; an empty ID shows a
            // toast instead.
            if (MarketLauncher.isAmazon()) {
                String amazonAppId = MarketLauncher.getAmazonAppId(packageNameToOpen);
                if (amazonAppId.length() > 0) {
                    MarketLauncher.launchMarket(Googleplay, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
                } else {
                    Toast.makeText(Googleplay, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                }
            } else if (MarketLauncher.isSamsung()) {
                String samsungAppId = MarketLauncher.getSamsungAppLink(Googleplay, packageNameToOpen);
                // With no Samsung link nothing opens and no message is shown.
                if (samsungAppId != null && !samsungAppId.equals("")) {
                    MarketLauncher.launchMarket(Googleplay, samsungAppId, samsungAppId);
                }
            } else {
                String googlePlayLink = packageNameToOpen;
                String googlePlayUrl = "http://play.google.com/store/";
                if (googlePlayLink.startsWith("details?") || googlePlayLink.startsWith("developer?")) {
                    googlePlayUrl = "http://play.google.com/store/apps/";
                } else if (packageNameToOpen.startsWith("dev?")) {
                    googlePlayUrl = "https://play.google.com/store/apps/";
                }
                MarketLauncher.launchMarket(Googleplay, "market://" + packageNameToOpen, googlePlayUrl + packageNameToOpen);
            }
        }
}
