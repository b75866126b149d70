// Stand-in for Flutter's FlutterEngine (the Flutter engine is not served here): an engine bound to a
// context, which runs no Dart code.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    private final Context context;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
