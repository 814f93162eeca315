/*
 * Key/value pair whose key is stored as given but read back upper-cased when not null. The copy
 * constructor copies through the getters, so a copy holds the upper-cased key and a priority of 0.
 */
package com.drarevan.ime;

public final class KeyEntry {
    private String key;

    private String value;

    private int priority;

    KeyEntry() {
    }
    
    KeyEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    /**
     * Take a copy of the input entry.
     */
    KeyEntry(KeyEntry entry) {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }
    public String getKey() {
        if (key != null) return key.toUpperCase();
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
