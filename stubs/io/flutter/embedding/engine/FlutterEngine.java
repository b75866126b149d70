// Stand-in for Flutter's FlutterEngine (the Flutter engine is not served here): an engine bound to a
// context, which runs no Dart code; its messenger routes channel calls to the handlers that its
// plugins set.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    private final Context context;
    private final BinaryMessenger dartExecutor = new BinaryMessenger() {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result result) {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        }
    };
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        // The binding carries only the application context and this messenger, while the real
        // FlutterPluginBinding also hands plugins the engine, its texture and platform-view
        // registries and its assets.
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(this.context, dartExecutor));
    }

    public Context getContext() {
        return context;
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
