// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the engine is not served
// here): a plain screen that shows the route of the cached engine it was started for.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    public static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    public static CachedEngineIntentBuilder withCachedEngine(String cachedEngineId) {
        return new CachedEngineIntentBuilder(cachedEngineId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getRoute());
        setContentView(view);
    }

    /** The Dart entrypoint (route) of the cached engine, or its id when it is not cached. */
    public String getRoute() {
        String id = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        FlutterEngine engine = FlutterEngineCache.getInstance().get(id);
        return engine == null ? id : engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName;
    }

    public static class CachedEngineIntentBuilder {
        private final String mEngineId;

        CachedEngineIntentBuilder(String engineId) {
            mEngineId = engineId;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterActivity.class).putExtra(EXTRA_CACHED_ENGINE_ID, mEngineId);
        }
    }
}
