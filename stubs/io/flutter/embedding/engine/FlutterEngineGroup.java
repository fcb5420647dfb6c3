// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngineGroup (the engine is not served
// here): makes a stand-in engine per entrypoint.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint) {
        return new FlutterEngine(entrypoint);
    }
}
