/*
 * Holds one installation record, which ExternalExpiryStore serializes whole into its file. The MAC
 * address is stored but has no getter, so only the timestamp and expiry type are ever read back.
 * setExpiryType lets a record that has been read be changed and written again with its timestamp
 * and address kept.
 */
package com.teldenix.expiry;

import java.io.Serializable;

/**
 * Represents an installation record: the MAC address of the device's WLAN, the installation
 * timestamp in milliseconds and the expiry type.
 */
public final class ExpiryRecord implements Serializable {

    private int expiryType;
    private String macAddress;
    private long timestamp;

    /**
     * Creates a new {@link ExpiryRecord} instance initially set to the given parameters.
     *
     * @param macAddress   the MAC address of the device
     * @param timestamp    the installation timestamp in milliseconds
     * @param isExpiration the expiry type
     */
    public ExpiryRecord(final String macAddress, final long timestamp, final int isExpiration) {
        this.macAddress = macAddress;
        this.timestamp = timestamp;
        this.expiryType = isExpiration;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getExpiryType() {
        return this.expiryType;
    }

    public final void setExpiryType(final int type) {
        this.expiryType = type;
    }
}
