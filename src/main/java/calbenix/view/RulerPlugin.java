/*
 * Registers the ruler view factory under the view type time_ruler_plugin/view, passing the
 * engine's messenger so each view opens its own channel; detaching does nothing.
 */
package calbenix.view;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class RulerPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        binding.getPlatformViewRegistry().registerViewFactory("time_ruler_plugin/view", new RulerViewFactory(binding.getBinaryMessenger()));
    }
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {}
}
