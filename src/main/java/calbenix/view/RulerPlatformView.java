/*
 * Wraps a RulerView as an embedded platform view and bridges it to a per-instance method channel
 * named after the view id. Creation options seed the current time and the segments. Later
 * "setCurrentTime", "setSegments" and "setScale" calls update the view. The view's completed time
 * selections and pinch zoom levels are sent back over the same channel.
 */
package calbenix.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RulerPlatformView implements PlatformView {
    private final RulerView view;
    private final MethodChannel channel;

    RulerPlatformView(Context context, int id, Map<String, Object> options, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "time_ruler_" + id);
        view = new RulerView(context);
        // options must hold currentTime as an Integer; it is unboxed into setCurrentTime's int
        // parameter.
        view.setCurrentTime((Integer) options.get("currentTime"));
        List<Map<String, Object>> segmentsData = (List<Map<String, Object>>) options.get("segments");
        parseSegments(segmentsData);
        view.setTimeListener(new RulerView.TimeListener() {
            // Only completed selections are forwarded; the continuous changes during a drag are
            // dropped.
            @Override public void onTimeChanged(int time) {}
            @Override public void onTimeSelected(int time) { channel.invokeMethod("onTimeSelected", time); }
        });
        view.setScaleListener(new RulerView.ScaleListener() {
            // Only pinch zooms reach this listener; a "setScale" call changes the zoom without
            // echoing it back.
            @Override public void onScaleChanged(int index) { channel.invokeMethod("onScaleChanged", index); }
            @Override public void onScaleEnd() {}
            @Override public void onScaleBegin() {}
        });
        channel.setMethodCallHandler((call, methodResult) -> {
            switch (call.method) {
                case "setCurrentTime":
                    Integer time = call.argument("time");
                    // A missing time argument is ignored, but the call still reports success.
                    if (time != null) view.setCurrentTime(time);
                    methodResult.success(null);
                    break;
                case "setSegments":
                    List<Map<String, Object>> segments = call.argument("segments");
                    parseSegments(segments);
                    methodResult.success(null);
                    break;
                case "setScale":
                    Integer scale = call.argument("scale");
                    if (scale != null) view.setScale(scale);
                    methodResult.success(null);
                    break;
                default:
                    methodResult.notImplemented();
            }
        });
    }

    private void parseSegments(List<Map<String, Object>> list) {
        // A null list leaves the current segments unchanged. Any other list replaces the view's
        // segments wholesale, so an empty list, or one with only invalid entries, clears them.
        if (list == null) return;
        List<RulerView.Segment> segs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            if (map == null) continue;
            Object bObj = map.get("beginTime"), eObj = map.get("endTime");
            if (!(bObj instanceof Integer && eObj instanceof Integer)) continue;
            int b = (Integer) bObj, e = (Integer) eObj;
            // Times are clamped to one day in seconds, 0..86400. A segment that ends up empty or
            // inverted is dropped; for example, 90000..95000 clamps to 86400..86400.
            b = Math.max(0, Math.min(b, 86400));
            e = Math.max(0, Math.min(e, 86400));
            if (e <= b) continue;
            RulerView.Segment s = new RulerView.Segment();
            s.begin = b; s.end = e;
            if (map.containsKey("color")) {
                Object colObj = map.get("color");
                // Long colors are narrowed to their low 32 bits, so an ARGB value above
                // Integer.MAX_VALUE becomes the matching negative int. Without a color, the
                // Segment default tells the view to use its own segment color.
                if (colObj instanceof Integer) s.color = (Integer) colObj;
                else if (colObj instanceof Long) s.color = ((Long) colObj).intValue();
            }
            segs.add(s);
        }
        view.setSegments(segs);
    }

    @Override
    public View getView() { return view; }

    /**
     * Removing the handler stops channel calls from reaching the view once the platform view is
     * disposed.
     */
    @Override
    public void dispose() { channel.setMethodCallHandler(null); }
}
