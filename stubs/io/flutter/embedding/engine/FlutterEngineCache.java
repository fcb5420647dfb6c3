// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngineCache (the engine is not served
// here): engines by id.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache sInstance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> mEngines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return sInstance;
    }

    public boolean contains(String engineId) {
        return mEngines.containsKey(engineId);
    }

    public FlutterEngine get(String engineId) {
        return mEngines.get(engineId);
    }

    /**
     * Null is kept in this stub; Flutter's put(id, null) removes the id.
     */
    public void put(String engineId, FlutterEngine engine) {
        mEngines.put(engineId, engine);
    }
}
