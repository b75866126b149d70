// Stand-in for Flutter's engine plugin registry (the Flutter embedding is not served here): the
// engine's plugins; adding one attaches it to the engine.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // A plugin added twice is attached twice here; Flutter skips one whose class is already
        // added.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }
}
