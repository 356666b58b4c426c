// Stand-in for Flutter's platform-view registry (the engine is a host, not rebuilt here): it keeps
// the factories, and the host creates a view by its type, id and creation params.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    /** Returns false when a factory is already registered under the type. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** What the engine does when Dart creates a view of the type. */
    public PlatformView createView(String viewTypeId, int viewId, Object creationParams) {
        return factories.get(viewTypeId).create(context, viewId, creationParams);
    }
}
