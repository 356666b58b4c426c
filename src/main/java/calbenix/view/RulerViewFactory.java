/*
 * Creates a ruler platform view for each Flutter request, decoding creation arguments with the
 * standard message codec and giving every view the shared messenger.
 */
package calbenix.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class RulerViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public RulerViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Arguments that are not a map are passed on as null.
        Map<String, Object> params = (args instanceof Map) ? (Map<String, Object>) args : null;
        return new RulerPlatformView(context, id, params, messenger);
    }
}
