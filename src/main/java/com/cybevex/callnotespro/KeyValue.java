/*
 * Simple holder pairing a key string with a value string; both fields stay null after the no-arg
 * constructor.
 */
package com.cybevex.callnotespro;

public class KeyValue {
    String key;
    String value;

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
