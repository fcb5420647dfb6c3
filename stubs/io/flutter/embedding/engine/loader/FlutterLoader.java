// Stand-in for Flutter's io.flutter.embedding.engine.loader.FlutterLoader (the engine is not served
// here): names the app bundle path, there is no bundle to load.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
