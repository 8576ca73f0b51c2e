// Stand-in for the Wearable data layer of Google Play Services. There is no watch here: the data
// client logs each request and keeps it in `received`, as the watch would receive it.
package com.google.android.gms.wearable;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {

    private static final DataClient DATA_CLIENT = new DataClient();

    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }

    public static class DataClient {
        public static final List<PutDataRequest> received = new CopyOnWriteArrayList<>();

        public void putDataItem(PutDataRequest request) {
            Log.d("Wearable", "putDataItem: " + request);
            received.add(request);
        }
    }
}
