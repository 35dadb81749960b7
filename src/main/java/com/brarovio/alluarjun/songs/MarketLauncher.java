package com.brarovio.alluarjun.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens app store links: Google Play's by default, the Amazon Appstore's on Amazon devices and the
 * Galaxy Store's on Samsung devices.
 */
final class MarketLauncher {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        // Build.MANUFACTURER is compared without regard to case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package of a Play "details?id=" link, or "" for any other link. */
    private static String getPackageName(String link) {
        // Only links that begin with the prefix: "details?id=com.example.app&hl=en" gives
        // "com.example.app".
        if (link == null || !link.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String packageName = link.substring(DETAILS_PREFIX.length());
        int ampersand = packageName.indexOf('&');
        return ampersand >= 0 ? packageName.substring(0, ampersand) : packageName;
    }

    /** The Amazon Appstore's form of a Play details link, or "" where it has none. */
    static String getAmazonAppId(String link) {
        String packageName = getPackageName(link);
        // "details?id=com.example.app" gives "android?p=com.example.app".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The Galaxy Store link of a Play details link, or "" where it has none. */
    static String getSamsungAppLink(Context context, String link) {
        String packageName = getPackageName(link);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    /** Views the uri in a new task, and the fallback URL where no app takes the uri. */
    static void launchMarket(Context context, String uri, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start one.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no app takes the fallback either, ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
