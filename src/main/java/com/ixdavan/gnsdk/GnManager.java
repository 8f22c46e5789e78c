package com.ixdavan.gnsdk;

/**
 * Product-wide information.
 */
public class GnManager {

    /**
     * Returns the product's dotted version, such as 3.10.1. The native libraries are loaded under
     * names made from it.
     */
    public static String productVersion()
    {
        // A new value here must match the names of the native libraries present, or they won't
        // load.
        return "3.10.1";
    }
}
