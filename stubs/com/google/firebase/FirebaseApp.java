// Stand-in for Firebase (not servable here): initialization only logs.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {
    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
        Log.i("FirebaseStub", "initializeApp(" + context.getPackageName() + "): nothing to connect to");
    }
}
