// Stand-in for the sign-in SDK's utilities: the one that the plug-in calls.
package com.galratix.android.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Util {

    /** Each key of the object to its value as a string. */
    public static Map<String, String> convertJsonToMap(final JSONObject json) {
        final Map<String, String> map = new HashMap<>();
        for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }
}
