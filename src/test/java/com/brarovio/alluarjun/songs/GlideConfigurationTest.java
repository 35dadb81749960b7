/*
 * Checks under Robolectric that the Glide instance obtained for the test application decodes
 * images as PREFER_ARGB_8888. It reads that setting from Glide's private decodeFormat field by
 * reflection.
 */
package com.brarovio.alluarjun.songs;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesAt32Bits() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is looked up by name, so if Glide renames decodeFormat, getDeclaredField
        // throws NoSuchFieldException and the test fails instead of passing silently.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
