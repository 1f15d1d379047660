/*
 * Stand-in for the media library's MediaDrmCallback, which no registry serves: the two requests
 * that the player's DRM session passes to a callback.
 */
package com.google.android.exoplayer.drm;

import java.io.IOException;
import java.util.UUID;

public interface MediaDrmCallback {

    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws IOException;

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException;
}
