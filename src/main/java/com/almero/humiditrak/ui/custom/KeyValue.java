/*
 * A string pair whose equality compares both key and value.
 */
package com.almero.humiditrak.ui.custom;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String key, String value)
    {
        this.value = value;
        this.key = key;
    }

    /**
     * This object's key and value must be non-null; the other's may be null, which gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof KeyValue) {
            KeyValue kv = (KeyValue) o;
            if(key.equals(kv.key) && value.equals(kv.value))
                result = true;
        }
        return result;
    }
}
