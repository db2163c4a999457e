// Stand-in for Amazon In-App Purchasing v1 (not the real library): only the members the app calls.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset();
}
