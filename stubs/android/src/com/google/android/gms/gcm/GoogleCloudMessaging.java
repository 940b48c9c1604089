/*
 * Stand-in for the push library's entry class: only the scope name the app asks a token for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
