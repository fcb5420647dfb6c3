// Stand-in for Flutter's io.flutter.FlutterInjector (the engine is not served here): hands out the
// one loader.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static final FlutterInjector sInstance = new FlutterInjector();
    private final FlutterLoader mLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return sInstance;
    }

    public FlutterLoader flutterLoader() {
        return mLoader;
    }
}
