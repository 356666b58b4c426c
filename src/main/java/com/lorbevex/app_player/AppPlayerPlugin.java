/*
 * Drives native players from Flutter through the app_player method channel and streams their
 * callbacks back on app_player/event. Create registers a Flutter SurfaceTexture, hands a Surface
 * over it to AppPlayerApi.createPlayer and files the native handle under the texture id; most
 * other calls look the handle up by that id and reply with the native outcome. Create runs on the
 * calling thread, other calls run one at a time on a single worker thread, and handler replies and
 * events are posted to the main thread. onAttachedToEngine must run first, since it builds the
 * channels, handler and texture registry.
 */
package com.lorbevex.app_player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorbevex.AppPlayerApi;
import com.lorbevex.vp_log.VPLogApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AppPlayerPlugin
 */
public class AppPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, AppPlayerApi.AppPlayerProgress {


    /**
     * Created in onAttachedToEngine; onDetachedFromEngine clears its handler, after which no new
     * calls are dispatched here.
     */
    private MethodChannel channel;
    /**
     * Stream over which every native callback is forwarded; this object is its only stream
     * handler.
     */
    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel. Each callback reads it once before building its
     * list and again inside the posted runnable, because onCancel can clear it in between; with no
     * listener attached, events are dropped rather than queued.
     */
    @Nullable
    private EventChannel.EventSink eventSink;
    /**
     * Bound to the main looper in onAttachedToEngine. Every handler reply, every event send and
     * every texture entry release goes through it, so those touch Flutter objects only on the main
     * thread.
     */
    private Handler mainHandler;

    /**
     * Maps a Flutter texture id to the native player handle created for it. Only create adds
     * entries, and only with a non-zero handle; only destroy removes them. Nearly every handler's
     * containsKey check against it decides between calling native code and replying false.
     */
    private final Map<Long, Long> players = new ConcurrentHashMap<>();
    /**
     * Uses the same key as players. Create adds to all three maps together, and destroy removes
     * from all three together. Create runs on the calling thread and the other handlers on the
     * executor, so the maps are concurrent.
     */
    private final Map<Long, SurfaceTexture> surfaceTextures = new ConcurrentHashMap<>();
    /**
     * Holds each texture entry so that destroy can release it after stopping the player.
     */
    private final Map<Long, TextureRegistry.SurfaceTextureEntry> textureEntries = new ConcurrentHashMap<>();
    /**
     * Flutter's texture registry, taken in onAttachedToEngine; create reads it on the calling
     * thread.
     */
    private TextureRegistry textures;

    /**
     * One worker thread, so queued handlers run strictly in the order onMethodCall received them
     * and never overlap; a slow native call holds up every call queued behind it.
     */
    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Every handler answers through this; the reply is posted to the main thread, so the handler
     * returns before Dart receives it. Each normal return path through a handler calls it exactly
     * once.
     */
    private void mainResult(@NonNull final MethodChannel.Result result, final Object object) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.success(object);
            }
        });
    }

    /**
     * Expects a one-element list holding the id. Replies true only when
     * AppPlayerApi.getCameraPosition returns 1 for the player; any other value, a wrong shape or
     * an unknown id replies false.
     */
    void app_player_IsFront(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 1) {
            mainResult(result, false);
            return;
        }
        // Dart integers may arrive boxed as Integer or Long, so the id goes through
        // Number.longValue before lookup: an Integer 5 becomes Long 5, which equals the key boxed
        // from entry.id() in create. A raw Integer key would never match a Long key.
        Long id = ((Number) list.get(0)).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        int type = AppPlayerApi.getCameraPosition(players.get(id));
        mainResult(result, type == 1);
    }


    /**
     * Expects [id, width, height], all numeric. The reply is true once changeSize has been called;
     * changeSize's own outcome is not reported.
     */
    void app_player_change(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 3) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        int width = ((Number) list.get(1)).intValue();
        int height = ((Number) list.get(2)).intValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        AppPlayerApi.changeSize(players.get(id), width, height);

        mainResult(result, true);
    }

    /**
     * Expects [id, fps] and replies with changeCameraSourceVideoFrame's result; Dart reaches it
     * under the method name changeCameraFrameRate.
     */
    void app_player_changeCameraSourceVideoFrame(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        int fps = ((Number) list.get(1)).intValue();
        long id = ((Number) list.get(0)).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.changeCameraSourceVideoFrame(players.get(id), fps));
    }

    /**
     * Expects a one-element list holding the id and replies with clearCache's result.
     */
    void app_player_clear(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 1) {
            mainResult(result, false);
            return;
        }

        Number number = (Number) list.get(0);
        // A null element replies false here instead of reaching longValue.
        if (number == null) {
            mainResult(result, false);
            return;
        }

        Long id = number.longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.clearCache(players.get(id)));
    }

    /**
     * Expects [showType, showSource, saveSource] and always replies with a map holding result,
     * textureId and playerId. The defaults false, 0, 0 stand when the shape is wrong or creation
     * fails; on success, a texture id of 3 and a handle h give {result: true, textureId: 3,
     * playerId: h}. Unlike the other handlers it runs on the calling thread, so the new id is in
     * the maps before onMethodCall returns.
     */
    void app_player_create(Object args, @NonNull MethodChannel.Result result) {
        // int showType, int showSource, int saveSource
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("result", false);
        resultMap.put("textureId", 0);
        resultMap.put("playerId", 0);

        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, resultMap);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 3) {
            mainResult(result, resultMap);
            return;
        }
        int showType = ((Number) list.get(0)).intValue();
        int showSource = ((Number) list.get(1)).intValue();
        int saveSource = ((Number) list.get(2)).intValue();

        // 创建player
        TextureRegistry.SurfaceTextureEntry entry = textures.createSurfaceTexture();
        // The texture id is both the id of the Flutter texture and the key for this player in all
        // three maps.
        long textureId = entry.id();
        SurfaceTexture surfaceTexture = entry.surfaceTexture();
        // The Surface wraps the registry's SurfaceTexture, so frames the native player draws into
        // it reach the Flutter texture with this id.
        Surface surface = new Surface(surfaceTexture);
        long playerHandle = AppPlayerApi.createPlayer(textureId, surface, showType, showSource, saveSource);
        // A zero handle means creation failed. Nothing is registered and the surface and texture
        // are released, so later calls with this textureId get false.
        if (playerHandle == 0) {
            surface.release();
            entry.release();
            mainResult(result, resultMap);
            return;
        }

        // The maps are filled only after a non-zero handle, so every key in them refers to a
        // created native player and its texture.
        players.put(textureId, playerHandle);
        surfaceTextures.put(textureId, surfaceTexture);
        textureEntries.put(textureId, entry);

        resultMap.put("result", true);
        resultMap.put("textureId", textureId);
        resultMap.put("playerId", playerHandle);
        mainResult(result, resultMap);
    }

    /**
     * Expects the bare id as a number, not a list. Stops the player and destroys it only if the
     * stop succeeded, then removes the id from all three maps whatever stop returned; the reply is
     * stop's result.
     */
    void app_player_destroy(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        long playerHandle = players.get(id);
        boolean stopped = AppPlayerApi.stop(playerHandle);
        if (stopped)
            AppPlayerApi.destroy(playerHandle);

        players.remove(id);
        surfaceTextures.remove(id);
        // The entry is fetched before removal so it can still be released; the release is posted
        // to the main thread, after the maps no longer list the id.
        TextureRegistry.SurfaceTextureEntry entry = textureEntries.get(id);
        textureEntries.remove(id);
        if (entry != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    entry.release();
                }
            });
        }
        mainResult(result, stopped);
    }

    /**
     * Expects the bare id and replies with disableSubPlayer's result.
     */
    void app_player_disable_sub_player(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.disableSubPlayer(players.get(id)));
    }

    /**
     * Native callback from AppPlayerApi.AppPlayerProgress, registered in onAttachedToEngine. Packs
     * id, width, height, stride, brightness, contrast, saturation and hue, in that order, into an
     * eight-element list for the event sink. All four callbacks share this one stream and carry no
     * type tag, so the lengths 10, 8, 7 and 4 for progress, draw, GPS and head info are what tell
     * them apart.
     */
    @Override
    public void app_player_draw_info(long id, int width, int height, int stride, float brightness, float contrast, float saturation, float hue) {
        if (eventSink == null) return;
        // Built on the callback's thread and handed to the runnable as a final local; the capacity
        // argument is only an initial size hint.
        final ArrayList list = new ArrayList(2 + 5 + 4);
        list.add(id);
        list.add(width);
        list.add(height);
        list.add(stride);
        list.add(brightness);
        list.add(contrast);
        list.add(saturation);
        list.add(hue);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since onCancel may have cleared the sink after
                // the post.
                if (eventSink == null) return;
                eventSink.success(list);
            }
        });
    }


    /**
     * Expects [id, subId]; both ids must be registered players, and their handles, main first, go
     * to enableSub2Player. Same shape as the sub and sub3 variants, which differ only in the
     * native call.
     */
    void app_player_enable_sub2_player(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }

        Long id = ((Number) list.get(0)).longValue();
        Long subId = ((Number) list.get(1)).longValue();

        if (!players.containsKey(id) || !players.containsKey(subId)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.enableSub2Player(players.get(id), players.get(subId)));
    }

    /**
     * Like the sub2 variant, but calls enableSub3Player.
     */
    void app_player_enable_sub3_player(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }

        Long id = ((Number) list.get(0)).longValue();
        Long subId = ((Number) list.get(1)).longValue();

        if (!players.containsKey(id) || !players.containsKey(subId)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.enableSub3Player(players.get(id), players.get(subId)));
    }

    /**
     * Expects [id, subId], both registered, and passes the two handles to enableSubPlayer.
     */
    void app_player_enable_sub_player(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }

        Long id = ((Number) list.get(0)).longValue();
        Long subId = ((Number) list.get(1)).longValue();

        if (!players.containsKey(id) || !players.containsKey(subId)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.enableSubPlayer(players.get(id), players.get(subId)));
    }

    /**
     * Reached as flip_camera. Expects [id, type] and passes type unchanged to switchCamera; the
     * reply is switchCamera's result.
     */
    void app_player_flip_camera(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        int type = ((Number) list.get(1)).intValue();
        long id = ((Number) list.get(0)).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.switchCamera(players.get(id), type));
    }

    /**
     * Native GPS callback: a seven-element list of id, rcvNum, state, lon, lat, height and
     * direction, sent on the main thread if a listener is attached both when the callback fires
     * and when the post runs.
     */
    @Override
    public void app_player_gps_info(long id, int rcvNum, int state, float lon, float lat, float height, float direction) {
        if (eventSink == null) return;
        final ArrayList list = new ArrayList(2 + 5);
        list.add(id);
        list.add(rcvNum);
        list.add(state);
        list.add(lon);
        list.add(lat);
        list.add(height);
        list.add(direction);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink == null) return;
                eventSink.success(list);
            }
        });
    }

    /**
     * Native head callback: a four-element list of id, state, rpm and temperature, delivered the
     * same way as the other callbacks.
     */
    @Override
    public void app_player_head_info(long id, int state, int rpm, int temperature) {
        if (eventSink == null) return;
        final ArrayList list = new ArrayList(2 + 2);
        list.add(id);
        list.add(state);
        list.add(rpm);
        list.add(temperature);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink == null) return;
                eventSink.success(list);
            }
        });
    }

    /**
     * Expects the bare id and replies with pause's result.
     */
    void app_player_pause(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.pause(players.get(id)));
    }

    /**
     * Expects at least [id, progress]; channel at index 2 and type at index 3 are optional and
     * default to 0, and anything after index 3 is ignored. For example [7, 120] calls
     * setProgress(handle, 120, 0, 0), and [7, 120, 2] calls setProgress(handle, 120, 2, 0). Not to
     * be confused with the ten-argument app_player_progress below, which is the native callback.
     */
    void app_player_progress(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() < 2) {
            mainResult(result, false);
            return;
        }
        long id = ((Number) list.get(0)).longValue();
        int progress = ((Number) list.get(1)).intValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        // This local shadows the MethodChannel field for the rest of the method.
        int channel = 0;
        if (list.size() > 2) {
            channel = ((Number) list.get(2)).intValue();
        }

        int type = 0;
        if (list.size() > 3) {
            type = ((Number) list.get(3)).intValue();
        }
        mainResult(result, AppPlayerApi.setProgress(players.get(id), progress, channel, type));
    }

    /**
     * Expects the bare id and replies with resume's result.
     */
    void app_player_resume(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.resume(players.get(id)));
    }

    /**
     * Expects [id, path, startHour, endHour]; path must be a String or null, or the cast throws.
     * Replies with save's result.
     */
    void app_player_save(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 4) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        String path = (String) list.get(1);
        int startHour = ((Number) list.get(2)).intValue();
        int endHour = ((Number) list.get(3)).intValue();


        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.save(players.get(id), path, startHour, endHour));
    }

    /**
     * Works on paths alone, with no player lookup, so it can run without any player created.
     * Expects a six-element list led by cardPath and outPath, with channel, beginTime and endTime
     * after them.
     */
    void app_player_save_mp4(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 6) {
            mainResult(result, false);
            return;
        }
        String cardPath = (String) list.get(0);
        String outPath = (String) list.get(1);
        int channel = ((Number) list.get(2)).intValue();
        int beginTime = ((Number) list.get(3)).intValue();
        int endTime = ((Number) list.get(4)).intValue();

        mainResult(result, AppPlayerApi.saveMP4(cardPath, outPath, channel, beginTime, endTime));
    }

    /**
     * Expects [cardPath, outPath, rate]; rate is read through doubleValue, so Dart may send an int
     * or a double. No player is involved.
     */
    void app_player_save_mp4_rate(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 3) {
            mainResult(result, false);
            return;
        }
        String cardPath = (String) list.get(0);
        String outPath = (String) list.get(1);
        double rate = ((Number) list.get(2)).doubleValue();

        mainResult(result, AppPlayerApi.saveMP4Rate(cardPath, outPath, rate));
    }

    /**
     * Expects [id, path, startChannel, channelNum, duraSec] and replies with saveNVR's result for
     * the player's handle.
     */
    void app_player_save_nvr(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 5) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        String path = (String) list.get(1);
        int startChannel = ((Number) list.get(2)).intValue();
        int channelNum = ((Number) list.get(3)).intValue();
        int duraSec = ((Number) list.get(4)).intValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.saveNVR(players.get(id), path, startChannel, channelNum, duraSec));
    }

    /**
     * Expects [cardPath, outPath, duraSec, cardTime, seatType]; like the MP4 exports it needs no
     * player id.
     */
    void app_player_save_wave(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 5) {
            mainResult(result, false);
            return;
        }
        String cardPath = (String) list.get(0);
        String outPath = (String) list.get(1);
        int duraSec = ((Number) list.get(2)).intValue();
        int cardTime = ((Number) list.get(3)).intValue();
        int seatType = ((Number) list.get(4)).intValue();

        mainResult(result, AppPlayerApi.saveWAVE(cardPath, outPath, duraSec, cardTime, seatType));
    }

    /**
     * Expects seven elements: id, path, channel, type, x, y and beginTime. x and y go through
     * floatValue, so Dart doubles narrow to float; each value passes to screenshot otherwise
     * unchanged.
     */
    void app_player_screenshot(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 7) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        String path = (String) list.get(1);
        int channel = ((Number) list.get(2)).intValue();
        int type = ((Number) list.get(3)).intValue();
        float x = ((Number) list.get(4)).floatValue();
        float y = ((Number) list.get(5)).floatValue();
        int beginTime = ((Number) list.get(6)).intValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.screenshot(players.get(id), path, channel, type, x, y, beginTime));
    }

    /**
     * Expects [id, pitch] and replies with setSoundTouch's result.
     */
    void app_player_soundTouch(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        int pitch = ((Number) list.get(1)).intValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.setSoundTouch(players.get(id), pitch));
    }

    /**
     * Expects at least [id, type, value]. The runtime type of value picks which native parameter
     * is filled: a String sets source, a Number sets result_source, and a list becomes sources for
     * the network type or result_sources for card, timeline and local types. Anything else,
     * including a list with any other type, leaves all four at null or 0. Then every registered
     * player whose source checkPlayerSource matches is stopped, and finally the target is stopped
     * and given the new source.
     */
    void app_player_source(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() < 3) {
            mainResult(result, false);
            return;
        }
        long id = ((Number) list.get(0)).longValue();
        // type is compared with AppPlayerSourceType ordinals, so the number Dart sends must follow
        // that enum's declaration order.
        int type = ((Number) list.get(1)).intValue();

        String source = null;
        String[] sources = null;
        long result_source = 0;
        long[] result_sources = null;

        Object obj = list.get(2);
        // At most one of the four source parameters is set per call; the others keep null or 0,
        // and all four are passed to native code together.
        if (obj instanceof String) {
            source = (String) obj;
        } else if (obj instanceof Number) {
            result_source = ((Number) obj).longValue();
        } else if (obj instanceof ArrayList<?>) {

            // For example, type equal to the network ordinal with ["a", "b"] gives sources = {"a",
            // "b"}; each element is cast to String.
            if (type == AppPlayerApi.AppPlayerSourceType.AppPlayerNetworkSource.ordinal()) {
                ArrayList<?> value = (ArrayList<?>) obj;
                sources = new String[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    sources[i] = (String) value.get(i);
                }
            } else if (type == AppPlayerApi.AppPlayerSourceType.AppPlayerCardSource.ordinal()) {
                // Card, timeline and local lists are all converted the same way, into long values
                // through Number.longValue.
                ArrayList<?> value = (ArrayList<?>) obj;
                result_sources = new long[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    result_sources[i] = ((Number) value.get(i)).longValue();
                }
            } else if (type == AppPlayerApi.AppPlayerSourceType.AppPlayerTimeLineSource.ordinal()) {
                ArrayList<?> value = (ArrayList<?>) obj;
                result_sources = new long[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    result_sources[i] = ((Number) value.get(i)).longValue();
                }
            } else if (type == AppPlayerApi.AppPlayerSourceType.AppPlayerLocalSource.ordinal()) {
                ArrayList<?> value = (ArrayList<?>) obj;
                result_sources = new long[value.size()];
                for (int i = 0; i < value.size(); i++) {
                    result_sources[i] = ((Number) value.get(i)).longValue();
                }
            }
        }

        // An unknown id replies false before any player is stopped.
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        // stop any other player already playing the same source
        Object[] keys = players.keySet().toArray();
        // Keys are snapshot first; create may add entries from the calling thread meanwhile, so
        // each key is re-checked and its handle null-checked before use. The target is not
        // excluded, so it too is stopped here if it already plays this source.
        for (Object key : keys) {
            if ((key instanceof Long) && players.containsKey(key)) {
                Long playerHandle = players.get(key);
                if (playerHandle != null) {
                    if (AppPlayerApi.checkPlayerSource(playerHandle, type, source, sources, result_source, result_sources)) {
                        AppPlayerApi.stop(playerHandle);
                        Log.d("app_player", "has device live player[" + playerHandle + "] need stop");
                    }
                }
            }
        }


        Long playerHandle = players.get(id);
        if (playerHandle == null) {
            mainResult(result, false);
            return;
        }
        // The target is stopped again before the new source is set, whether or not the loop
        // stopped it; the reply is setPlayerSource's result.
        AppPlayerApi.stop(playerHandle);
        mainResult(result, AppPlayerApi.setPlayerSource(playerHandle, type, source, sources, result_source, result_sources));
    }

    /**
     * Expects [id, speed]; speed is read as a double and passed to speed unchanged.
     */
    void app_player_speed(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        long id = ((Number) list.get(0)).longValue();
        double speed = ((Number) list.get(1)).doubleValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.speed(players.get(id), speed));
    }

    /**
     * Expects the bare id and replies with start's result.
     */
    void app_player_start(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.start(players.get(id)));
    }

    /**
     * Expects [id, url]; url is passed to startDown as the String it arrived as.
     */
    void app_player_start_down(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        long id = ((Number) list.get(0)).longValue();
        String url = (String) list.get(1);
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.startDown(players.get(id), url));
    }

    /**
     * Expects [id, type] and calls startVoiceRecord; its counterpart stop_record takes the bare
     * id.
     */
    void app_player_start_record(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }
        ArrayList list = (ArrayList) args;
        if (list.size() != 2) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();
        int type = ((Number) list.get(1)).intValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.startVoiceRecord(players.get(id), type));
    }

    /**
     * Expects the bare id and replies with startVoice's result.
     */
    void app_player_start_voice(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.startVoice(players.get(id)));
    }

    /**
     * Expects the bare id. Only stops the player; its map entries and texture stay until destroy.
     */
    void app_player_stop(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.stop(players.get(id)));
    }

    /**
     * Unlike stop, which takes a bare id, this expects a one-element list holding the id; replies
     * with stopDown's result.
     */
    void app_player_stop_down(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof ArrayList<?>)) {
            mainResult(result, false);
            return;
        }

        ArrayList list = (ArrayList) args;
        if (list.size() != 1) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) list.get(0)).longValue();

        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }
        mainResult(result, AppPlayerApi.stopDown(players.get(id)));
    }

    /**
     * Expects the bare id and replies with stopVoiceRecord's result.
     */
    void app_player_stop_record(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.stopVoiceRecord(players.get(id)));
    }

    /**
     * Expects the bare id and replies with stopVoice's result.
     */
    void app_player_stop_voice(Object args, @NonNull MethodChannel.Result result) {
        if (!(args instanceof Number)) {
            mainResult(result, false);
            return;
        }
        Long id = ((Number) args).longValue();
        if (!players.containsKey(id)) {
            mainResult(result, false);
            return;
        }

        mainResult(result, AppPlayerApi.stopVoice(players.get(id)));
    }




    /**
     * Sets up everything the handlers rely on: the main-thread handler, native initialisation with
     * the app's cache directory, this object as the native callback receiver, the texture registry
     * and both channels.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {

        Log.d("flutter", "onAttachedToEngine: " + getClass().getName() + " channel: " + channel);
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_player");
        mainHandler = new Handler(Looper.getMainLooper());

        AppPlayerApi.init(flutterPluginBinding.getApplicationContext().getCacheDir());
        // From here on the native library calls the four overriding callbacks on this object.
        AppPlayerApi.setProgressCallback(this);

        channel.setMethodCallHandler(this);
        textures = flutterPluginBinding.getTextureRegistry();

        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player/event");
        eventChannel.setStreamHandler(this);
    }


    /**
     * Clears the sink under this object's lock; callbacks that already posted a runnable see null
     * on the main thread and drop their list.
     */
    @Override
    public void onCancel(Object arguments) {
        VPLogApi.fileTag("PLAY", "onCancel events :" + (eventSink == null));
        synchronized (this) {
            eventSink = null;
        }
    }

    /**
     * Detaches only the two channel handlers from their channels.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.d("flutter", "onDetachedFromEngine: " + getClass().getName());
        if (channel != null) channel.setMethodCallHandler(null);
        if (eventChannel != null) eventChannel.setStreamHandler(null);
    }

    /**
     * Stores the sink under the same lock onCancel uses; from then on each callback event is
     * delivered to Dart.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        VPLogApi.fileTag("PLAY", "onListen events :" + (events == null));
        synchronized (this) {
            eventSink = events;
        }
    }

    /**
     * Dispatches by method name. app_player_create runs inline on the calling thread; every other
     * known name is queued on the single worker, so calls run in arrival order, one at a time.
     * Three names, changeCameraFrameRate, flip_camera and isFrontCamera, lack the app_player_
     * prefix, and save_mp4, save_mp4_rate and save_wave need no player id.
     */
    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {

        // Captured as final so each queued runnable can use it after onMethodCall returns.
        final Object args = call.arguments;
        switch (call.method) {
            case "app_player_create":
                // Inline, so the maps hold the new id before any later call queued on the worker
                // can look for it.
                app_player_create(args, result);
                break;
            case "app_player_pause":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_pause(args, result);
                    }
                });
                break;
            case "app_player_destroy":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_destroy(args, result);
                    }
                });
                break;
            case "app_player_progress":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_progress(args, result);
                    }
                });
                break;
            case "app_player_resume":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_resume(args, result);
                    }
                });
                break;
            case "app_player_start":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start(args, result);
                    }
                });
                break;
            case "app_player_stop":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop(args, result);
                    }
                });
                break;
            case "app_player_source":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_source(args, result);
                    }
                });
                break;
            case "app_player_change":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_change(args, result);
                    }
                });
                break;
            case "app_player_save":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save(args, result);
                    }
                });
                break;
            case "app_player_save_nvr":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_nvr(args, result);
                    }
                });
                break;
            case "app_player_speed":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_speed(args, result);
                    }
                });
                break;
            case "app_player_enable_sub_player":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub_player(args, result);
                    }
                });
                break;
            case "app_player_enable_sub2_player":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub2_player(args, result);
                    }
                });
                break;
            case "app_player_enable_sub3_player":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub3_player(args, result);
                    }
                });
                break;
            case "app_player_disable_sub_player":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_disable_sub_player(args, result);
                    }
                });
                break;
            case "changeCameraFrameRate":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_changeCameraSourceVideoFrame(args, result);
                    }
                });
                break;
            case "app_player_start_voice":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_voice(args, result);
                    }
                });
                break;
            case "app_player_stop_voice":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_voice(args, result);
                    }
                });
                break;
            case "app_player_start_record":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_record(args, result);
                    }
                });
                break;
            case "app_player_stop_record":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_record(args, result);
                    }
                });
                break;
            case "app_player_screenshot":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_screenshot(args, result);
                    }
                });
                break;
            case "app_player_start_down":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_down(args, result);
                    }
                });
                break;
            case "app_player_stop_down":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_down(args, result);
                    }
                });
                break;
            case "flip_camera":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_flip_camera(args, result);
                    }
                });
                break;
            case "isFrontCamera":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_IsFront(args, result);
                    }
                });
                break;
            case "app_player_clear":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_clear(args, result);
                    }
                });
                break;
            case "app_player_save_wave":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_wave(args, result);
                    }
                });
                break;
            case "app_player_soundTouch":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_soundTouch(args, result);
                    }
                });
                break;
            case "app_player_save_mp4_rate":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_mp4_rate(args, result);
                    }
                });
                break;
            case "app_player_save_mp4":
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_mp4(args, result);
                    }
                });
                break;
            // Unknown names are answered at once on the calling thread, not through mainResult.
            default:
                result.notImplemented();
        }
    }


    /**
     * Native progress callback: a ten-element list of id, playerStatus, beginHour, beginMin,
     * current, end, limitLeft, limitRight, beginStmp and endStmp, the last two as longs. Same
     * delivery rules as the other callbacks; not the method-channel handler of the same name.
     */
    @Override
    public void app_player_progress(long id, int playerStatus, int beginHour, int beginMin, int current, int end, int limitLeft, int limitRight, long beginStmp, long endStmp) {
        // Returns before allocating anything when no listener is attached.
        if (eventSink == null) return;
        final ArrayList list = new ArrayList(2 + 8);
        list.add(id);
        list.add(playerStatus);
        list.add(beginHour);
        list.add(beginMin);
        list.add(current);
        list.add(end);
        list.add(limitLeft);
        list.add(limitRight);
        list.add(beginStmp);
        list.add(endStmp);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink == null) return;
                eventSink.success(list);
            }
        });
    }
}
