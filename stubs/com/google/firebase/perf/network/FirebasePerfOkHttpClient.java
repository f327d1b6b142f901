// Stand-in for Firebase Performance Monitoring's FirebasePerfOkHttpClient (firebase-perf and its
// build plugin are not part of this build): passes each call straight to OkHttp, without timing.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(final Call call) throws IOException {
        // Unlike Firebase's class, no network metrics are recorded here.
        return call.execute();
    }

    public static void enqueue(final Call call, final Callback callback) {
        call.enqueue(callback);
    }
}
