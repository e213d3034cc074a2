/*
 * Holds the name of the app's custom JPush message permission for code to reference.
 */
package com.nordenia.nsuperseller;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.nordenia.nsuperseller.permission.JPUSH_MESSAGE";
    }
}
