package calbenix.view;

import static host.Dart.list;
import static host.Dart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import host.Dart;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The ruler as the Flutter host joins it: a 400 × 100 px view at 0.025 px a second until zoomed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeRulerTest {
    private static final int GREEN = 0xff00ff00;
    private static final int SEGMENT_Y = 85;

    private final FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication());
    private final BinaryMessenger messenger = binding.getBinaryMessenger();
    private final List<MethodCall> toDart = new ArrayList<>();

    @Before
    public void attach() {
        new RulerPlugin().onAttachedToEngine(binding);
        messenger.setDartListener("time_ruler_1", toDart::add);
    }

    private PlatformView create(int currentTime, Map<?, ?>... segments) {
        PlatformView ruler = binding.getPlatformViewRegistry().createView("time_ruler_plugin/view", 1,
                map("currentTime", currentTime, "segments", list((Object[]) segments)));
        View view = ruler.getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 100);
        return ruler;
    }

    private static Map<String, Object> segment(int begin, int end, Object color) {
        Map<String, Object> segment = map("beginTime", begin, "endTime", end);
        if (color != null) segment.put("color", color);
        return segment;
    }

    private static Bitmap draw(PlatformView ruler) {
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        ruler.getView().draw(new Canvas(bitmap));
        return bitmap;
    }

    private Object call(String method, Object arguments) {
        return Dart.call(messenger, "time_ruler_1", method, arguments);
    }

    /** Touch events of one or more fingers, all at y 50, the first finger's action unindexed. */
    private static MotionEvent touch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger down at the first x, moving through the others, up at the last, a step apart. */
    private static void swipe(View view, long time, long step, float... xs) {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, time, xs[0]));
        for (int i = 1; i < xs.length - 1; i++) {
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, time + i * step, xs[i]));
        }
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, time + (xs.length - 1) * step, xs[xs.length - 1]));
    }

    private Object lastToDart(String method) {
        Object last = null;
        for (MethodCall call : toDart) if (call.method.equals(method)) last = call.arguments;
        return last;
    }

    @Test
    public void attachingRegistersTheViewFactory() {
        assertTrue(create(0).getView() instanceof RulerView);
    }

    @Test
    public void creationParamsSetTheTimeAndSegments() {
        Bitmap bitmap = draw(create(43200, segment(42000, 44000, GREEN)));

        assertEquals(GREEN, bitmap.getPixel(210, SEGMENT_Y));
        assertEquals(0, bitmap.getPixel(150, SEGMENT_Y));
    }

    @Test
    public void channelCommandsChangeTheView() {
        PlatformView ruler = create(0);

        // Index 12 zooms in to 5.2 px a second; -10 is clamped to 0 and the Long colour is kept.
        assertEquals(null, call("setScale", map("scale", 12)));
        assertEquals(null, call("setSegments", map("segments", list(segment(-10, 100, 0xff00ff00L)))));
        Bitmap bitmap = draw(ruler);
        assertEquals(GREEN, bitmap.getPixel(250, SEGMENT_Y));
        assertEquals(0, bitmap.getPixel(150, SEGMENT_Y));

        assertEquals(null, call("setCurrentTime", map("time", 50)));
        assertEquals(null, call("setCurrentTime", map()));
        assertEquals(GREEN, draw(ruler).getPixel(150, SEGMENT_Y));

        assertEquals(Dart.NOT_IMPLEMENTED, call("setColor", map("color", 1)));
    }

    @Test
    public void dragAndFlingSendTheSelectedTime() {
        View view = create(43200).getView();

        // 90 px to the left is 4 ticks of 900 s later.
        swipe(view, 0, 500, 300, 270, 210, 210);
        assertEquals(46800, lastToDart("onTimeSelected"));

        toDart.clear();
        swipe(view, 10_000, 10, 300, 250, 200, 150);
        assertEquals(null, lastToDart("onTimeSelected"));
        for (int frame = 0; frame < 200 && toDart.isEmpty(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.computeScroll();
        }
        // The fingers alone moved the ruler to 52800 s; the fling carries it further.
        assertTrue((Integer) lastToDart("onTimeSelected") > 52800);
    }

    @Test
    public void pinchingSendsTheZoomLevel() {
        View view = create(43200).getView();

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 50, 350));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, -100, 500));

        // Spreading the fingers from 300 to 600 px doubles the scale to 0.25, zoom level 10.
        assertEquals(10, lastToDart("onScaleChanged"));
    }

    @Test
    public void fingerLeftAfterAPinchDragsOnFromWhereItIs() throws InterruptedException {
        View view = create(43200).getView();

        // A drag to 46800 s, a pinch to 0.03 px a second, the first finger lifted at 210, then a
        // pause before the second finger moves from 498 to 488.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 270));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000, 210));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1500, 210, 410));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1510, 210, 450));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1520, 210, 498));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1530, 210, 498));
        Thread.sleep(150);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2000, 488));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 2500, 488));

        // 10 px to the left is 333 s later, not 278 px back to the right from the first finger.
        assertEquals(47133, lastToDart("onTimeSelected"));
    }

    @Test
    public void drawsTicksLabelsSegmentsAndCursor() {
        Bitmap bitmap = draw(create(43200, segment(30000, 40000, null)));

        // A segment without a colour takes the ruler's own; the red cursor marks the centre.
        assertEquals(0xfff58d24, bitmap.getPixel(60, SEGMENT_Y));
        int cursor = bitmap.getPixel(200, 5) | bitmap.getPixel(199, 5);
        assertEquals(0xff0000, cursor & 0xffffff);
        // 13:00 lies 3600 s right of the cursor: its hour tick and its label above it.
        assertTrue(Color.alpha(bitmap.getPixel(290, 95) | bitmap.getPixel(289, 95)) > 0);
        int labelPixels = 0;
        for (int x = 270; x < 310; x++) {
            for (int y = 5; y < 30; y++) if (Color.alpha(bitmap.getPixel(x, y)) > 0) labelPixels++;
        }
        assertTrue(labelPixels > 20);
    }

    @Test
    public void disposeLeavesTheChannelUnanswered() {
        create(0).dispose();

        assertEquals(Dart.NOT_IMPLEMENTED, call("setScale", map("scale", 3)));
    }
}
