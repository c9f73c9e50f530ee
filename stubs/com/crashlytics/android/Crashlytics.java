// Stand-in for the Crashlytics kit (a crash-report service, not served here): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
