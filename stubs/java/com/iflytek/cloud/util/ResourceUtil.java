/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: names a voice resource.
 */
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE {
        assets
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type + ":" + path;
    }
}
