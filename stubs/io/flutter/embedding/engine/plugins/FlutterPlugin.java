// Stand-in for the Flutter engine's plug-in interface (a host, not rebuilt here): the members that
// the plug-ins call, and a binding that a host makes from a Context.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine hands a plug-in: its context, messenger and registries. */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();
        private final TextureRegistry textureRegistry = new TextureRegistry();
        private final PlatformViewRegistry platformViewRegistry;

        public FlutterPluginBinding(Context context) {
            applicationContext = context.getApplicationContext();
            platformViewRegistry = new PlatformViewRegistry(applicationContext);
        }

        public Context getApplicationContext() { return applicationContext; }

        public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }

        public TextureRegistry getTextureRegistry() { return textureRegistry; }

        public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }
    }
}
