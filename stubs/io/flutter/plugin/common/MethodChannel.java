// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the engine is not served here):
// the handler set here is kept by the messenger, which lets a run call it as Dart would.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger mMessenger;
    private final String mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setNativeHandler(mName, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        mMessenger.sendToDart(mName, new MethodCall(method, arguments), callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
