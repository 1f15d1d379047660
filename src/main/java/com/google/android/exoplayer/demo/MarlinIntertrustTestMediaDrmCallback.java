/*
 * Answers Marlin key requests locally instead of calling a server. executeKeyRequest reads the
 * plugin's request Parcel and writes back a response Parcel that carries the content ID and server
 * URL given through the two setters. Both setters must be called before any key request, because
 * both values are written without a check. Provisioning is answered with an empty byte array.
 */
package com.google.android.exoplayer.demo;

import android.annotation.TargetApi;
import android.os.Parcel;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * A {@link MediaDrmCallback} for Marlin test content.
 *
 * <p>To play the content a content ID must be provided, along with an MS3 URL.
 */
@TargetApi(18)
public class MarlinIntertrustTestMediaDrmCallback implements MediaDrmCallback {

  /**
   * The request's first int must equal this value, and the response repeats it as its own first
   * int.
   */
  private static final int WASABI_DRM_PLUGIN_VERSION = 0x00010000;

  private String mServerUrl = null;
  private String mContentId = null;

  // Mutators

  public void setContentIds(String marlinContentId)   { mContentId = marlinContentId; }
  public void setMS3Url(String actionToken)     { mServerUrl = actionToken;  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
    return new byte[0];
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException
  {
      // Parse request headers
      Parcel req = Parcel.obtain();
      // The request bytes are a marshalled Parcel: a version int, a URL-encoding int, a parameter
      // count, then that many name and value byte arrays.
      req.unmarshall(request.getData(), 0, request.getData().length);
      req.setDataPosition(0);

      // header: header.
      int version = req.readInt();
      if (version != WASABI_DRM_PLUGIN_VERSION) {
          req.recycle();
          throw new IOException("Unexpected plugin version: " + version);
      }

      // Not interpreted here, only echoed back as the response's second int.
      int urlEncoding = req.readInt();

      // header: parameters
      int numParams = req.readInt();
      HashMap<String, String> params = new HashMap<String, String>(numParams);
      for (int i = 0; i < numParams; i++) {
          byte[] name_bytes = req.createByteArray();
          byte[] value_bytes = req.createByteArray();
          // Names and values are decoded with the platform default charset, and a repeated name
          // keeps its last value.
          params.put(new String(name_bytes), new String(value_bytes));
      }
      req.recycle();

      String keyType = params.get("key-type");
      if (keyType == null) {
          throw new IOException("No key-type in key request!?");
      }

      // Response header: header
      Parcel resp = Parcel.obtain();
      resp.writeInt(WASABI_DRM_PLUGIN_VERSION);
      resp.writeInt(urlEncoding);

      // response header: parameters
      resp.writeInt(2);  // number of parameters
      // The response declares exactly two name/value pairs: content-id, then either ms3-url for
      // streaming or bb-token for offline, both of which carry mServerUrl.
      resp.writeByteArray("content-id".getBytes());
      resp.writeByteArray(mContentId.getBytes());

      // set proper DRM server url/token and keytype for content ID
      if (keyType.equals("streaming")) {
          resp.writeByteArray("ms3-url".getBytes());
      } else if (keyType.equals("offline")) {
          resp.writeByteArray("bb-token".getBytes());
      } else {
          resp.recycle();
          throw new IOException("Unexpected key type: " + keyType);
      }
      resp.writeByteArray(mServerUrl.getBytes());

      byte[] response = resp.marshall();
      resp.recycle();
      return response;
  }
  
}
