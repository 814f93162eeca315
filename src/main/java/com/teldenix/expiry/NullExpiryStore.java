/*
 * Acts as a store that is never available and reports timestamp 0 and type 0. The manager only
 * calls invalidate on it, when a trial starts.
 */
package com.teldenix.expiry;

import android.content.Context;

/***
 * NullExpiryStore is an expiry store without any storage; it never holds a record.
 */
public final class NullExpiryStore extends ExpiryStore {

    public NullExpiryStore(final Context context) {
        super(context);
        this.available = false;
    }

    public final void invalidate() {
        this.hasRecord = false;
    }

    @Override
    public final long getTimestamp() {
        return 0;
    }

    @Override
    public final int getExpiryType() {
        return 0;
    }
}
