/*
 * Preference key and local broadcast action names used by the registration flow.
 */
package com.garronia.manager.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
