/*
 * Stand-in for the media library's ExoMediaDrm, which no registry serves: only the members that
 * this project's DRM callbacks use. The player's DRM session hands the requests in.
 */
package com.google.android.exoplayer.drm;

public interface ExoMediaDrm {

    /**
     * A key request from the DRM plugin.
     */
    interface KeyRequest {
        /**
         * The library's KeyRequest also has getDefaultUrl; with only getData, a lambda can serve
         * as one.
         */
        byte[] getData();
    }

    /**
     * A provisioning request from the DRM plugin.
     */
    interface ProvisionRequest {
    }
}
