/*
 * Draws a horizontal ruler over one day of seconds, 0 to 86400, with a cursor line at the
 * horizontal center marking currentTime. The ruler shows tick marks, time labels and colored
 * segment bars along the bottom. The float offset is currentTime converted to pixels from time
 * zero, and drawing places time t at centerX - offset + t * pixels per second. Drags and flings
 * move offset and convert it back to a time; pinches change scale and zoomIndex, and both report
 * through TimeListener and ScaleListener. scale, tickInterval and pixelsPerTick must stay
 * consistent, with pixelsPerTick = scale * basePixelsPerSecond * tickInterval.
 */
package calbenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.List;

public class RulerView extends View {
    /**
     * Both tables are indexed by zoomIndex: stepSeconds gives the seconds between adjacent ticks
     * and labelSeconds the seconds between labels. Each has 18 entries, one per entry of
     * zoomScales.
     */
    private static final int[] stepSeconds = new int[]  { 1, 1, 5,  5,  10, 10, 10,  10,  60, 60,   300,  300,  900, 900, 900, 900, 900, 900 };
    private static int[] labelSeconds      = new int[]  { 20, 20, 30, 30, 60, 60, 120, 240, 300, 600, 1200, 1800, 3600, 7200, 10800, 14400, 18000, 21600  };
    /**
     * Pixels per second at scale 1, that is 12 dp per minute; at density 3, dpToPx(12) is 36,
     * giving 0.6 px/s.
     */
    private final float basePixelsPerSecond;

    private int width, height;
    private int visibleRange; // 时间范围
    private int currentTime;
    private float minuteTickLength, hourTickLength, labelTickLength;
    private float tickLength;
    private float tickStrokeWidth;
    private float labelGap;
    private float[] zoomScales;
    private float scale;
    /**
     * Pixels between adjacent ticks; with scale 0.125, 0.6 px/s and 300-second ticks it is 22.5.
     */
    private float pixelsPerTick;
    private int tickInterval;
    private int zoomIndex;
    private final int maxZoomIndex;
    private int tickColor;
    private float segmentStrokeWidth;
    private int segmentColor;
    private float textSize;
    private boolean centerLabels;
    private int cursorColor;
    private float cursorWidth;
    private float textBaseline;

    private long lastGcCheck;
    private Paint paint;
    private TextPaint textPaint;
    private Path markerPath;
    private final float shortLabelHalfWidth, longLabelHalfWidth;
    private boolean mirrorTicks;

    /**
     * Pixel distance of currentTime from time zero at the current scale, kept between 0 and the
     * pixel width of a full day.
     */
    private float offset;
    private int centerX;

    private boolean scrolling;
    private int touchStartX;
    private int lastX, lastY;
    private VelocityTracker velocityTracker;
    private boolean dragging;
    private long lastMoveTime;

    private boolean scaling;
    /**
     * Set when a pinch or a second finger ends, so the next lift reports a selection even without
     * a drag.
     */
    private boolean settled;
    private Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity, maxFlingVelocity;

    private TimeListener timeListener;
    private ScaleGestureDetector scaleDetector;
    private ScaleListener scaleListener;
    private List<Segment> segments;

    public static class Segment {
        public int begin;
        public int end;
        public int color;
        public Segment() {
            color = 0xffffffff;
        }
    }
    
    public interface TimeListener {
        void onTimeChanged(int time);
        void onTimeSelected(int time);
    }

    public interface ScaleListener {
        void onScaleChanged(int index);
        void onScaleEnd();
        void onScaleBegin();
    }

    /**
     * Binary search over the descending zoomScales for the level whose range holds currentScale.
     */
    private int zoomIndexFor(float currentScale) {
        int middle;
        int end = zoomScales.length - 1;
        int start = 0;
        middle = (end + start) >> 1;
        while (true) {
            // For example, 0.125: start 0, end 17. Middle 8 holds 0.8, with 1.5 before it, both
            // above 0.125, so start becomes 9. Middle 13 holds 0.04 and 0.125 >= 0.07 at 12, so
            // end becomes 13. Middle 11 satisfies 0.125 <= s < 0.25 and returns 11, the initial
            // zoomIndex.
            if (currentScale >= zoomScales[middle] && currentScale < zoomScales[middle - 1]) {
                return middle;
            }
            if (currentScale >= zoomScales[middle - 1]) {
                end = middle;
            } else {
                start = middle + 1;
            }
            middle = (end + start) >> 1;
            if (start >= end || middle == 0) return middle;
        }
    }

    /**
     * Pads each field to two digits; 3725 gives "01:02:05", and a full day, 86400, gives
     * "24:00:00".
     */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        StringBuilder builder = new StringBuilder();

        if (hours < 10) {
            builder.append('0');
        }
        builder.append(hours).append(':');

        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes).append(':');

        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);

        return builder.toString();
    }

    /**
     * Same layout without seconds; 3725 gives "01:02".
     */
    public static String formatShortTime(int seconds) {
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        
        StringBuilder builder = new StringBuilder();

        if (hours < 10) {
            builder.append('0');
        }
        builder.append(hours).append(':');

        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes);

        return builder.toString();
    }

    public RulerView(Context context) {
        this(context, null, 0);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Pinch zoom is limited to zoomScales[0] through zoomScales[maxZoomIndex], that is 26 down
        // to 0.07.
        maxZoomIndex = 12;
        basePixelsPerSecond = dpToPx(12) / 60f;
        zoomScales = new float[] { 26, 14, 12, 7, 6, 3.6f, 1.8f, 1.5f, 0.8f, 0.4f, 0.25f, 0.125f, 0.07f, 0.04f, 0.03f, 0.025f, 0.02f, 0.015f };
        zoomIndex = 11;
        tickInterval = stepSeconds[zoomIndex];
        scale = 0.125f;
        pixelsPerTick = scale * basePixelsPerSecond * tickInterval;

        lastGcCheck = 0L;
        init(context);
        initScaleDetector(context);
        // These half widths center label text on its tick; they need textPaint, so init must run
        // first.
        shortLabelHalfWidth = textPaint.measureText("00:00") * 0.5f;
        longLabelHalfWidth = textPaint.measureText("00:00:00") * 0.5f;

        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        updateScale();
        // width is still zero here, so visibleRange stays 0 until onMeasure. The offset starts at
        // 0 because init set currentTime to 0.
        updateOffsetFromTime();
    }

    private void init(Context context) {
        // Default values
        tickColor = Color.BLACK;
        segmentStrokeWidth = dpToPx(20);
        // Used for segments whose color is left at the Segment default.
        segmentColor = Color.parseColor("#F58D24");
        tickStrokeWidth = 1.0f;
        mirrorTicks = false;
        labelTickLength = dpToPx(2);
        tickLength = dpToPx(3);
        minuteTickLength = dpToPx(5);
        hourTickLength = dpToPx(10);
        textSize = defaultTextSize();
        labelGap = dpToPx(2);
        centerLabels = false;
        currentTime = 0;
        cursorWidth = dpToPx(1);
        cursorColor = Color.RED;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);

        markerPath = new Path();

        scroller = new Scroller(context);
    }

    private void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float scaleFactor = detector.getScaleFactor();
                final float maxScale = zoomScales[0];
                final float minScale = zoomScales[maxZoomIndex];
                // A pinch that keeps pushing past a limit returns early, leaving scale, the
                // listener and the offset untouched.
                if(scaleFactor > 1.0f && scale >= maxScale) {
                    return true;
                }
                if(scaleFactor < 1.0f && scale <= minScale) {
                    return true;
                }
                scale *= scaleFactor;
                scale = Math.max(minScale, Math.min(maxScale, scale));
                zoomIndex = zoomIndexFor(scale);
                if (scaleListener != null) {
                    scaleListener.onScaleChanged(zoomIndex);
                } 
                tickInterval = stepSeconds[zoomIndex];
                pixelsPerTick = scale * basePixelsPerSecond * tickInterval;
                visibleRange = (int) ((width / pixelsPerTick) * tickInterval);
                // Recomputing the offset from currentTime keeps the same time under the cursor
                // while the scale changes.
                updateOffsetFromTime();
                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // dragging makes setCurrentTime ignore outside updates for the whole pinch.
                dragging = true;
                if (scaleListener != null) {
                    scaleListener.onScaleBegin();
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                // settled lets the following lift report currentTime as selected.
                settled = true;
                dragging = false;
                if (scaleListener != null) {
                    scaleListener.onScaleEnd();
                }
            }
        });
    }

    public void setScale(int zoom_index) {
        // Outside indexes count from the coarsest level: 0 maps to zoomIndex 12 and 12 to
        // zoomIndex 0. For 0 through 12, each tickInterval below equals stepSeconds at that
        // zoomIndex. zoomIndex comes from this arithmetic, not from zoomIndexFor, and no
        // ScaleListener call is made.
        zoomIndex = maxZoomIndex - zoom_index;
        switch (zoom_index) {
            case 0:
                scale = 0.07f;
                tickInterval = 900;
            break;
            case 1:
                scale = 0.140577f;
                tickInterval = 300;
            break;
            case 2:
                scale = 0.268584f;
                tickInterval = 300;
            break;
            case 3:
                scale = 0.486656f;
                tickInterval = 60;
            break;
            case 4:
                scale = 0.934922f;
                tickInterval = 60;
            break;
            case 5:
                scale = 1.798727f;
                tickInterval = 10;
            break;
            case 6:
                scale = 1.904247f;
                tickInterval = 10;
            break;
            case 7:
                scale = 3.933773f;
                tickInterval = 10;
            break;
            case 8:
                scale = 6.449426f;
                tickInterval =  10;
            break;
            case 9:
                scale = 9.905094f;
                tickInterval = 5;
            break;
            case 10:
                scale = 12.0f;
                tickInterval = 5;
            break;
            case 11:
                scale = 17.82326f;
                tickInterval = 1;
            break;
            default:
                scale = 26.0f;
                tickInterval = 1;
            break;
        }
        // Derived as the pinch does, so the tick spacing follows the device's density.
        pixelsPerTick = scale * basePixelsPerSecond * tickInterval;
         
        // Before the first measure width is 0, so visibleRange stays 0 until onMeasure recomputes
        // it.
        visibleRange = (int) ((width / pixelsPerTick) * tickInterval);
        updateOffsetFromTime();
        invalidate();
    }

    private void updateScale() {
        // Based on scale index
        tickInterval = stepSeconds[zoomIndex];
        pixelsPerTick = scale * basePixelsPerSecond * tickInterval;
    }

    private void checkFileDescriptors() {
        // 轻量级检查，直接读取/proc目录
        long currentTime = System.currentTimeMillis();
        // 限制频率：至少间隔1秒
        if (currentTime - lastGcCheck < 1000) {
            return;
        }
        lastGcCheck = currentTime;
        int fdCount;
        try {
            java.io.File fdDir = new java.io.File("/proc/self/fd");
            if (fdDir.exists() && fdDir.isDirectory()) {
                java.io.File[] fds = fdDir.listFiles();
                // A null listing also counts as -1, which never passes the threshold.
                fdCount = fds != null ? fds.length : -1;
            } else {
                fdCount = -1;
            }
        } catch (Exception e) {
            // 读取失败时跳过检查
            Log.w("time_ruler", "获取文件描述符数量失败: " + e.getMessage());
            return;
        }
        // 预警阈值：800个描述符
        if (fdCount > 800) {
            Log.w("time_ruler", "文件描述符数量超过阈值，开始清理...");
            System.gc();
            System.runFinalization();
        }

    }

    @Override
    public void computeScroll() {
        // The descriptor check rides on scrolling and touch, so it runs at most once a second
        // however often these fire.
        this.checkFileDescriptors();
        // The framework calls this while drawing. Each step ends in invalidate, through
        // updateTimeFromOffset or snapToTime, which schedules the next frame until the fling ends.
        if(scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            if(scroller.getCurrX() == scroller.getFinalX()) {
                // At one-second ticks the resting position is rounded to a whole tick; otherwise
                // the truncated time is reported as selected.
                if(1 == tickInterval) {
                    snapToTime();
                } else {
                    updateTimeFromOffset(true);
                }
            } else {
                updateTimeFromOffset(false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order fixes layering: segments lie under ticks and labels, and the cursor is drawn
        // on top.
        drawSegments(canvas);
        drawTicks(canvas);
        drawCursor(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // An AT_MOST height uses a fixed 60 dp instead of the offered maximum; EXACTLY and
        // UNSPECIFIED keep the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // Set some preferred height
            height = dpToPx(60);
        }

        centerX = width >> 1;
        // For example, width 1080 with 22.5 px per 300-second tick covers 1080 / 22.5 * 300 =
        // 14400 seconds.
        visibleRange = (int) ((width / pixelsPerTick) * tickInterval);

        setMeasuredDimension(width, height);
        // The text baseline depends on height, so it is refreshed after every measure.
        updateTextBaseline();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        this.checkFileDescriptors();

        final int index = ev.getActionIndex();
        final int action = ev.getActionMasked();
        final int count = ev.getPointerCount();
        final int x = (int)ev.getX();
        final int y = (int)ev.getY();

        // The scale detector sees every event, including the ones swallowed below.
        scaleDetector.onTouchEvent(ev);
        final long curMillis = System.currentTimeMillis();
        // Events with several pointers, or arriving within 100 ms of the last such event, only
        // record the position. Because each one refreshes lastMoveTime, a single-finger drag that
        // starts right after a pinch stays swallowed until a 100 ms pause. lastMoveTime starts at
        // 0, so the first touch passes.
        if(count > 1 || (curMillis - lastMoveTime) < 100) {
            lastMoveTime = curMillis;
            // lastX follows a finger that stays down, so the next drag step starts from it.
            final int stays = (action == MotionEvent.ACTION_POINTER_UP && index == 0) ? 1 : 0;
            lastX = (int) ev.getX(stays);
            lastY = (int) ev.getY(stays);
            return true;
        }

        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                scrolling = false;
                settled = false;
                touchStartX = x;
                // Touching during a fling stops it and counts as already scrolling, so the finger
                // moves the ruler without passing the touch slop.
                if(!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    scrolling = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(scaling) {
                    break;
                }
                final int dx = x - lastX;
                if(!scrolling) {
                    final int dy = y - lastY;
                    final int distance = Math.abs(x - touchStartX);
                    // Scrolling starts only once the finger has traveled past the touch slop from
                    // its down point and the last step was more horizontal than vertical.
                    if(distance > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        scrolling = true;
                        settled = false;
                    } else {
                        break;
                    }
                }
                // Moving the finger right lowers the offset, so earlier times slide under the
                // cursor.
                offset -= dx;
                updateTimeFromOffset(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                scaling = false;
                // fall through
            case MotionEvent.ACTION_UP:
                if(!scaling) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int vx = (int) velocityTracker.getXVelocity();
                    if(Math.abs(vx) >= minFlingVelocity) {
                        // The fling is bounded to the pixel width of a full day; 300-second ticks
                        // at 22.5 px give 288 * 22.5 = 6480. The integer division is exact because
                        // every stepSeconds entry divides 86400.
                        final int maxX = (int) ((3600 * 24 / tickInterval) * pixelsPerTick);
                        // Velocity is negated because offset grows as the content moves left.
                        scroller.fling((int) offset, 0, -vx, 0, 0, maxX, 0, 0);
                        scrolling = false;
                        invalidate();
                    } else {
                        if(scrolling || settled) {
                            // Without a fling, a drag or pinch ending at one-second ticks snaps.
                            // At coarser ticks the current time is reported as selected, if a
                            // listener is set.
                            if(1 == tickInterval) {
                                snapToTime();
                            } else if(null != timeListener) {
                                timeListener.onTimeSelected(currentTime);
                                dragging = false;
                            }
                        } else { // Treat it as a tap event

                            // A tap reports nothing; it only releases dragging so outside time
                            // updates apply again.
                            dragging = false;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                scrolling = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                scaling = false;
                settled = true;
                // The remaining finger becomes the new slop origin: pointer 1 if pointer 0 lifted,
                // else pointer 0.
                touchStartX = (int) ev.getX(index == 0 ? 1 : 0);
                break;
        }

        lastX = x;
        lastY = y;
        return true;
    }

    private void snapToTime() {
        // Only used at one-second ticks, so rounding offset / pixelsPerTick yields whole seconds;
        // offset 100.4 at 2 px per tick gives 50, and offset becomes 100.
        currentTime = Math.round(offset / pixelsPerTick);
        currentTime = Math.max(0, Math.min(currentTime, 3600 * 24));
        offset = currentTime * pixelsPerTick;
        if(null != timeListener) {
            timeListener.onTimeChanged(currentTime);
            timeListener.onTimeSelected(currentTime);
            // dragging is cleared only when a listener exists.
            dragging = false;
        }
        invalidate();
    }

    public void setCurrentTime(int time) {
        // While a finger or pinch holds the ruler, outside updates are dropped so they do not
        // fight the gesture.
        if(!dragging) {
            time = Math.min(3600 * 24, Math.max(time, 0));
            if(currentTime != time) {
                currentTime = time;
                updateOffsetFromTime();
                // postInvalidate lets this be called off the UI thread.
                postInvalidate();
            }
        }
    }

    public void setTimeListener(TimeListener listener) {
        timeListener = listener;
    }

    public void setScaleListener(ScaleListener listener) {
        scaleListener = listener;
    }

    public void setSegments(List<Segment> list) {
        // The list is kept by reference, not copied; drawSegments reads it on each draw.
        segments = list;
        postInvalidate();
    }

    private void updateTextBaseline() {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centers the text box vertically: baseline = height / 2 + (descent - ascent) / 2 -
        // descent, where height / 2 is integer division.
        textBaseline = height / 2 - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
    }

    private int dpToPx(float dp) {
        // The cast truncates to whole pixels.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int defaultTextSize() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics());
    }

    private void updateOffsetFromTime() {
        // Converts seconds to pixels; 45000 s at 300-second ticks of 22.5 px gives 3375.
        offset = ((float) currentTime / tickInterval) * pixelsPerTick;
    }

    private void updateTimeFromOffset(boolean complete) {
        final int maxTime = 3600 * 24 / tickInterval;
        // Clamps offset to the day, then converts back with truncation toward zero.
        offset = Math.min((maxTime) * pixelsPerTick, Math.max(0, offset));
        currentTime = (int) ((offset / pixelsPerTick) * tickInterval);
        
        if(null != timeListener) {
            timeListener.onTimeChanged(currentTime);
            // complete marks the end of a gesture: the time is reported as selected, and outside
            // updates are accepted again.
            if(complete) {
                timeListener.onTimeSelected(currentTime);
                dragging = false;
            }
        }
        invalidate();
    }

    private void drawTicks(Canvas canvas) {
        paint.setColor(tickColor);
        paint.setStrokeWidth(tickStrokeWidth);

        // Add a few extra ticks to the left and right of the visible range.
        final int fudge = tickInterval * 3;
        // 可能的起始刻度
        int start = ((int) ((offset - centerX) / pixelsPerTick) * tickInterval) - fudge;
        // For example, with centerX 540, offset 3375 and 22.5 px per 300 s: (3375 - 540) / 22.5 =
        // 126 ticks, 37800 s, minus 900 gives 36900. The result is always a multiple of
        // tickInterval, so t stays on ticks.
        start = Math.max(0, start);
        int end = start + fudge + visibleRange + fudge;
        end = Math.min(3600 * 24, end);
        // x is where start lands on screen; in that example 540 - (3375 - 123 * 22.5) = -67.5,
        // just off the left edge.
        float x = (centerX - (offset - ((start / tickInterval) * pixelsPerTick)));

        final int labelStep = labelSeconds[zoomIndex];
        int t = start;
        while(t <= end) {
            // ticks
            if(0 == t % 3600) {
                canvas.drawLine(x, height, x, height - hourTickLength, paint);
                if(mirrorTicks) {
                    canvas.drawLine(x, 0, x, hourTickLength, paint);
                }
            } else if(0 == t % 60) {
                canvas.drawLine(x, height, x, height - minuteTickLength, paint);

                if(mirrorTicks) {
                    canvas.drawLine(x, 0, x, minuteTickLength, paint);
                }
            } else if(0 == t % labelStep) {
                canvas.drawLine(x, height, x, height - labelTickLength, paint);

                if(mirrorTicks) {
                    canvas.drawLine(x, 0, x, labelTickLength, paint);
                }
            } else {
                canvas.drawLine(x, height, x, height - tickLength, paint);

                if(mirrorTicks) {
                    canvas.drawLine(x, 0, x, tickLength, paint);
                }
            }

            // labels
            if(t % labelStep == 0) {
                // The four finest levels label with seconds; coarser ones show only hours and
                // minutes.
                if(zoomIndex < 4) {
                    // Labels are centered on their tick by the half widths measured in the
                    // constructor. They sit below the hour tick unless centerLabels is set.
                    canvas.drawText(formatTime(t), x - longLabelHalfWidth, centerLabels ? textBaseline : hourTickLength + labelGap + textSize, textPaint);
                } else {
                    canvas.drawText(formatShortTime(t), x - shortLabelHalfWidth, centerLabels ? textBaseline : hourTickLength + labelGap + textSize, textPaint);
                }
            }

            x += pixelsPerTick;
            t += tickInterval;
        }
    }

    private void drawCursor(Canvas canvas) {
        // paint is shared by all three draw passes, so each sets its own color and stroke width
        // first.
        paint.setColor(cursorColor);
        paint.setStrokeWidth(cursorWidth);
        canvas.drawLine(centerX, 0, centerX, height, paint);

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        int count = canvas.save();
        // The marker path is drawn twice about the cursor center, the second copy turned 180
        // degrees. The saved canvas state is restored afterward.
        canvas.translate(centerX, height / 2);
        canvas.drawPath(markerPath, paint);
        canvas.rotate(180.0f);
        canvas.drawPath(markerPath, paint);
        canvas.restoreToCount(count);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void drawSegments(Canvas canvas) {
        if(null == segments || width <= 0 || height <= 0) {
            return;
        }
        
        // The clip keeps the thick segment strokes inside the view.
        int clipLayer = canvas.save();
        canvas.clipRect(0, 0, width, height);
        paint.setStrokeWidth(segmentStrokeWidth);

        final float strokeHalfWidth = segmentStrokeWidth * 0.5f;
        // Seconds map to x by centerX - offset + seconds * pixelsPerSecond; with 540, 3375 and
        // 0.075, a segment beginning at 44000 starts at 465.
        final float pixelsPerSecond = pixelsPerTick / tickInterval;
        final float lineY = height - strokeHalfWidth; // keep the stroke within the bottom edge

        for(Segment segment : segments) {
            final float startX = (centerX - offset) + segment.begin * pixelsPerSecond;
            final float endX = (centerX - offset) + segment.end * pixelsPerSecond;

            // The Segment default 0xffffffff means "use segmentColor", so opaque white cannot be
            // chosen for a segment.
            if(segment.color != 0xffffffff) {
                paint.setColor(segment.color);
            } else {
                paint.setColor(segmentColor);
            }

            // Segments fully off screen are skipped; the rest are cut to the view width before
            // drawing.
            if(startX < width && endX > 0.0f) {
                final float clippedStart = Math.max(0.0f, startX);
                final float clippedEnd = Math.min(width, endX);
                if(clippedEnd > clippedStart) {
                    canvas.drawLine(clippedStart, lineY, clippedEnd, lineY, paint);
                }
            }
        }

        canvas.restoreToCount(clipLayer);
    }
}
