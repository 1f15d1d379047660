/*
 * Robolectric starts the application class named in the manifest. The test checks that it is
 * ExoPlayerDemoApplication, that the static getContext returns that same instance, and that
 * vendorClassMap starts empty.
 */
package com.google.android.exoplayer.demo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerDemoApplicationTest {

    @Test
    public void startsFromManifestWithContextAndEmptyVendorMap() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ExoPlayerDemoApplication);
        assertSame(app, ExoPlayerDemoApplication.getContext());
        assertTrue(ExoPlayerDemoApplication.vendorClassMap.isEmpty());
    }
}
