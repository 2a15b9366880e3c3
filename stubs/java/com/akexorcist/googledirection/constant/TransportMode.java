// Stand-in for Google Directions' TransportMode.
package com.akexorcist.googledirection.constant;

public final class TransportMode {

    public static final String DRIVING = "driving";

    private TransportMode() {
    }
}
