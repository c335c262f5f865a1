// Stand-in for Fabric Crashlytics (not served; no crash-report host here): accepts log lines and
// sends nothing.
package com.crashlytics.android;

public final class Crashlytics {
    private Crashlytics() {
    }

    /**
     * Drops the message, whereas Crashlytics keeps logged lines for the next crash report.
     */
    public static void log(String message) {
    }
}
