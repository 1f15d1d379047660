/*
 * Stubs a Marlin DRM callback: provisioning returns null, and every key request returns the same
 * fixed byte string without reading the UUID or the request.
 */
package com.google.android.exoplayer.demo;

import android.annotation.TargetApi;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.UUID;

@TargetApi(18)
public class MarlinNautilusTestMediaDrmCallback implements MediaDrmCallback {

	@Override
	public byte[] executeProvisionRequest(UUID uuid,
			ExoMediaDrm.ProvisionRequest request) throws IOException {
		return null;
	}


	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
			throws IOException {

		return "Marlin Nautilus BB".getBytes();

	}

}
