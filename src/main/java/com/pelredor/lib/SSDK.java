package com.pelredor.lib;

import java.util.Locale;

/**
 * What the launcher takes from the platform before it starts: the player's language.
 */
public class SSDK {
    public static String Language = "";

    public static void preLaunch() {
        Language = Locale.getDefault().toString();
    }
}
