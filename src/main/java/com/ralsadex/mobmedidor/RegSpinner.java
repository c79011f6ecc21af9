/*
 * Holds a key with its display value, and toString returns only the value.
 */
package com.ralsadex.mobmedidor;

public class RegSpinner {
    

    String key;

    String value;

    @Override
    public String toString() {
        return value;
    }

    /**
     * Value comes first, key second.
     */
    public RegSpinner(String theValue, String theKey) {
        this.value = theValue;
        this.key = theKey;
    }
}
