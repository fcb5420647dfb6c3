// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the engine is not served
// here): runs no Dart; keeps the entrypoint and the engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger mMessenger = new BinaryMessenger();
    private DartEntrypoint mEntrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        mEntrypoint = entrypoint;
    }

    /** The entrypoint the engine was started with (its function name is the route). */
    public DartEntrypoint getEntrypoint() {
        return mEntrypoint;
    }

    public BinaryMessenger getBinaryMessenger() {
        return mMessenger;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
