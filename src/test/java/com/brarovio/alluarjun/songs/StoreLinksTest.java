package com.brarovio.alluarjun.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The two store-link buttons. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null result is expected for the second class on Amazon and Samsung devices.
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Starting an activity from a non-Activity context such as the application needs
        // FLAG_ACTIVITY_NEW_TASK, so the link must carry it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent.getDataString();
    }

    @Test
    public void opensPlayStoreLinksWithTheWebAsFallback() {
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("market://details?id=com.brarovio.alluarjun.songs", opened());
        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        assertEquals("market://developer?id=Brarovio", opened());

        String web = "http://play.google.com/store/apps/details?id=com.brarovio.alluarjun.songs";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, and only to this fake browser; nothing resolves the market
        // link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checking on, Robolectric throws ActivityNotFoundException for any intent no
        // activity resolves, so the market link fails and the test expects the web link to open
        // instead.
        shadowOf(app).checkActivities(true);
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals(web, opened());
    }

    @Test
    public void amazonDevicesGetTheAppstoreLinkOrAToast() {
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("amzn://apps/android?p=com.brarovio.alluarjun.songs", opened());

        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        assertNull(opened());
        // On Amazon the failure is reported with a toast; the Samsung test checks only that
        // nothing opened.
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDevicesGetTheGalaxyStoreLinkOrNothing() {
        ShadowBuild.setManufacturer("samsung");
        new Googleplay_1593062371_fbba35e415().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.brarovio.alluarjun.songs", opened());

        new Googleplay_1593062372_6bdae0a79a().runIntent(app);
        assertNull(opened());
    }
}
