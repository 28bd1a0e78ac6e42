package com.melnorix.port;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the process environment that android.system.Os changes on a device, which does
 *  nothing under Robolectric: a shadow that keeps the values that setenv gives for getenv. */
@Implements(Os.class)
public class EnvironmentStandIn {
    private static final Map<String, String> values = new HashMap<>();

    @Implementation
    protected static synchronized void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !values.containsKey(name)) values.put(name, value);
    }

    @Implementation
    protected static synchronized String getenv(String name) {
        return values.containsKey(name) ? values.get(name) : System.getenv(name);
    }
}
