// Stand-in for androidx.core's ContextCompat: the registry serves androidx.core only as an AAR,
// which Maven cannot put on the compile class path. This app runs on API 26 and up, where the
// platform call is always there.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
