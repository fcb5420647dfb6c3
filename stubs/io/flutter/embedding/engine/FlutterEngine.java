// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the engine is not served here):
// no Dart VM; it keeps the entrypoint it was started with and one messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor mDartExecutor = new DartExecutor();

    public FlutterEngine(DartExecutor.DartEntrypoint entrypoint) {
        mDartExecutor.executeDartEntrypoint(entrypoint);
    }

    public DartExecutor getDartExecutor() {
        return mDartExecutor;
    }
}
