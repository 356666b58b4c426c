// Stand-in for Flutter's PlatformView (the engine is a host, not rebuilt here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
