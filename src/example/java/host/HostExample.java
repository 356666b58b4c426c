/*
 * Attaches the ruler and player plug-ins to a host binding, then plays Dart's part. It creates a
 * ruler view, sends it commands and a drag, and drives one player from creation to destroy. It
 * prints every reply and every message sent back. The view must be measured and laid out before it
 * gets touches. The ruler's channel stops answering once the view is disposed.
 */
package host;

import static host.Dart.list;
import static host.Dart.map;

import android.view.MotionEvent;
import android.view.View;

import calbenix.view.RulerPlugin;
import com.lorbevex.app_player.AppPlayerPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Flutter engine's part: attaches both plug-ins, then acts as Dart would and prints what
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication());
        BinaryMessenger messenger = binding.getBinaryMessenger();
        new RulerPlugin().onAttachedToEngine(binding);
        new AppPlayerPlugin().onAttachedToEngine(binding);

        // The name of the ruler's outgoing channel carries the view id passed to createView, here
        // 0.
        messenger.setDartListener("time_ruler_0", call -> System.out.println("time_ruler_0 to Dart: " + call.method + " " + call.arguments));
        // Times are seconds of the day. The second segment has no colour, so it takes the ruler's
        // own.
        PlatformView ruler = binding.getPlatformViewRegistry().createView("time_ruler_plugin/view", 0, map(
                "currentTime", 43200,
                "segments", list(map("beginTime", 3600, "endTime", 7200, "color", 0xff2196f3L),
                        map("beginTime", 40000, "endTime", 50000))));
        View view = ruler.getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 120);
        System.out.println("setCurrentTime: " + Dart.call(messenger, "time_ruler_0", "setCurrentTime", map("time", 36000)));
        System.out.println("setSegments: " + Dart.call(messenger, "time_ruler_0", "setSegments",
                map("segments", list(map("beginTime", 30000, "endTime", 39000, "color", 0xff4caf50)))));
        // The scale is a zoom index, not pixels per second.
        System.out.println("setScale: " + Dart.call(messenger, "time_ruler_0", "setScale", map("scale", 4)));
        // A slow drag of 120 px to the left.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 60, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 540, 60, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 480, 60, 0));
        // Dragging left moves the time later. A drag this slow sends onTimeSelected at the up, and
        // the listener above prints it; a fast swipe would send it only after its fling.
        view.onTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 480, 60, 0));

        messenger.listen("app_player/event", null, event -> System.out.println("app_player/event: " + event));
        Map<?, ?> created = (Map<?, ?>) Dart.call(messenger, "app_player", "app_player_create", list(0, 1, 0));
        System.out.println("app_player_create: " + created);
        // Later calls name the player by this texture id, not by playerId.
        Object id = created.get("textureId");
        System.out.println("app_player_source: " + Dart.call(messenger, "app_player", "app_player_source", list(id, 0, "rtsp://camera/1")));
        System.out.println("app_player_start: " + Dart.call(messenger, "app_player", "app_player_start", id));
        System.out.println("app_player_progress: " + Dart.call(messenger, "app_player", "app_player_progress", list(id, 120)));
        // After destroy, calls with this id answer false.
        System.out.println("app_player_destroy: " + Dart.call(messenger, "app_player", "app_player_destroy", id));

        ruler.dispose();
        // The disposed view no longer handles its channel, so this prints notImplemented.
        System.out.println("setScale after dispose: " + Dart.call(messenger, "time_ruler_0", "setScale", map("scale", 4)));
    }
}
