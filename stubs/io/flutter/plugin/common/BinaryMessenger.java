// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the engine is not served here).
// There is no Dart side: the messenger keeps the native handler of each channel so that a run can
// play Dart (callFromDart), and it answers native-to-Dart calls with a handler a run may set
// (setDartHandler), else with notImplemented as Flutter does for an unhandled method.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> mNativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> mDartHandlers = new HashMap<>();

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            mNativeHandlers.remove(channel);
        } else {
            mNativeHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler dart = mDartHandlers.get(channel);
        if (dart != null) {
            dart.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    /**
     * Plays the Dart side: calls the native handler of the channel; false when none is set. As in
     * Flutter, a handler that throws gets the reply error("error", message, null).
     */
    public boolean callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = mNativeHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** Plays the Dart side's handler for calls the native code makes on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        mDartHandlers.put(channel, handler);
    }
}
