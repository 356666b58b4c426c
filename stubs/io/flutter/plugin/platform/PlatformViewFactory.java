// Stand-in for Flutter's PlatformViewFactory (the engine is a host, not rebuilt here). Creation
// params reach create as Java objects, so the codec is not used.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    protected PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
