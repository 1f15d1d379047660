/*
 * Holds process-wide state for the demo. onCreate stores the application context for getContext
 * and creates an empty vendorClassMap, next to the VENDOR_CLASS_TYPE_* key strings. Both static
 * fields stay null until onCreate has run.
 */
package com.google.android.exoplayer.demo;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExoPlayerDemoApplication extends Application {

    private static Context context;
	public static Map<String,Object> vendorClassMap;
	public static final String VENDOR_CLASS_TYPE_SAMPLES="samples";
	public static final String VENDOR_CLASS_TYPE_MIMETYPES="mimeTypes";
	public static final String VENDOR_CLASS_TYPE_MARLIN_DRM_CALLBACk="marlinDrmCallBack";
	public static final String VENDOR_CLASS_TYPE_TRACK_SELECTION="trackSelection";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        vendorClassMap=new HashMap<String, Object>();
    }

    public static Context getContext(){
        return context;
    }
}
