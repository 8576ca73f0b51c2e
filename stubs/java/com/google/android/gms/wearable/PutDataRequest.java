// Stand-in for Google Play Services' wearable PutDataRequest: what is put on the data layer.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    @Override
    public String toString() {
        return path + (urgent ? " (urgent) " : " ") + dataMap;
    }
}
