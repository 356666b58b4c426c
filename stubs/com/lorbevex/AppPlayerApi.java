// Stand-in for the maker's native player library, which decodes and renders camera video and talks
// to the camera device: a renderer and a device, not rebuilt here. It keeps its players in memory
// and reports their state and position through the progress callback. No video is decoded and
// nothing is sent to a device; the file calls write a small placeholder file.
package com.lorbevex;

import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class AppPlayerApi {
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private static final Map<Long, Player> players = new HashMap<>();
    /** Handles look like native pointers, far from Flutter's small texture ids. */
    private static long nextHandle = 0x7f0000L;
    private static File cacheDir;
    private static AppPlayerProgress progressCallback;

    private AppPlayerApi() {}

    /** The order matters: the plug-in compares the source type from Dart with the ordinals. */
    public enum AppPlayerSourceType {
        AppPlayerNetworkSource, AppPlayerCardSource, AppPlayerTimeLineSource, AppPlayerLocalSource
    }

    /** Each player's reports, under the texture id that createPlayer was given. */
    public interface AppPlayerProgress {
        void app_player_draw_info(long id, int width, int height, int stride, float brightness, float contrast, float saturation, float hue);

        void app_player_gps_info(long id, int rcvNum, int state, float lon, float lat, float height, float direction);

        void app_player_head_info(long id, int state, int rpm, int temperature);

        void app_player_progress(long id, int playerStatus, int beginHour, int beginMin, int current, int end, int limitLeft, int limitRight, long beginStmp, long endStmp);
    }

    private static final class Player {
        final long textureId;
        final Surface surface;
        int state = STOPPED;
        int position;
        int sourceType = -1;
        String source;
        String[] sources;
        long resultSource;
        long[] resultSources;
        final long[] subPlayers = new long[3];
        int camera;
        double speed = 1;
        int width, height, frameRate, pitch;
        boolean voice, voiceRecord, download;
        int voiceRecordType;
        String downloadUrl;

        Player(long textureId, Surface surface) {
            this.textureId = textureId;
            this.surface = surface;
        }
    }

    public static synchronized void init(File cacheFolder) {
        cacheDir = cacheFolder;
    }

    public static synchronized void setProgressCallback(AppPlayerProgress callback) {
        progressCallback = callback;
    }

    public static synchronized long createPlayer(long textureId, Surface surface, int showType, int showSource, int saveSource) {
        long handle = nextHandle++;
        players.put(handle, new Player(textureId, surface));
        return handle;
    }

    /** Forgets the handle and releases the surface that the player was drawing on. */
    public static synchronized boolean destroy(long handle) {
        Player player = players.remove(handle);
        if (player == null) return false;
        player.surface.release();
        return true;
    }

    public static synchronized boolean start(long handle) {
        return setState(handle, PLAYING);
    }

    public static synchronized boolean pause(long handle) {
        return setState(handle, PAUSED);
    }

    public static synchronized boolean resume(long handle) {
        return setState(handle, PLAYING);
    }

    public static synchronized boolean stop(long handle) {
        return setState(handle, STOPPED);
    }

    public static synchronized boolean setProgress(long handle, int progress, int channel, int type) {
        return update(handle, player -> {
            player.position = progress;
            report(player);
        });
    }

    public static synchronized boolean setPlayerSource(long handle, int type, String source, String[] sources, long resultSource, long[] resultSources) {
        return update(handle, player -> {
            player.sourceType = type;
            player.source = source;
            player.sources = sources;
            player.resultSource = resultSource;
            player.resultSources = resultSources;
        });
    }

    /** Whether the player holds the same source. */
    public static synchronized boolean checkPlayerSource(long handle, int type, String source, String[] sources, long resultSource, long[] resultSources) {
        Player player = players.get(handle);
        return player != null && player.sourceType == type && Objects.equals(player.source, source)
                && Arrays.equals(player.sources, sources) && player.resultSource == resultSource
                && Arrays.equals(player.resultSources, resultSources);
    }

    public static synchronized boolean enableSubPlayer(long handle, long subHandle) {
        return link(handle, subHandle, 0);
    }

    public static synchronized boolean enableSub2Player(long handle, long subHandle) {
        return link(handle, subHandle, 1);
    }

    public static synchronized boolean enableSub3Player(long handle, long subHandle) {
        return link(handle, subHandle, 2);
    }

    public static synchronized boolean disableSubPlayer(long handle) {
        return update(handle, player -> Arrays.fill(player.subPlayers, 0));
    }

    public static synchronized boolean switchCamera(long handle, int camera) {
        return update(handle, player -> player.camera = camera);
    }

    /** The camera that switchCamera set, or -1 for a handle that is not held. */
    public static synchronized int getCameraPosition(long handle) {
        Player player = players.get(handle);
        return player == null ? -1 : player.camera;
    }

    public static synchronized boolean changeCameraSourceVideoFrame(long handle, int fps) {
        return update(handle, player -> player.frameRate = fps);
    }

    public static synchronized boolean changeSize(long handle, int width, int height) {
        return update(handle, player -> {
            player.width = width;
            player.height = height;
        });
    }

    public static synchronized boolean speed(long handle, double speed) {
        return update(handle, player -> player.speed = speed);
    }

    public static synchronized boolean setSoundTouch(long handle, int pitch) {
        return update(handle, player -> player.pitch = pitch);
    }

    public static synchronized boolean startVoice(long handle) {
        return update(handle, player -> player.voice = true);
    }

    public static synchronized boolean stopVoice(long handle) {
        return update(handle, player -> player.voice = false);
    }

    public static synchronized boolean startVoiceRecord(long handle, int type) {
        return update(handle, player -> {
            player.voiceRecord = true;
            player.voiceRecordType = type;
        });
    }

    public static synchronized boolean stopVoiceRecord(long handle) {
        return update(handle, player -> player.voiceRecord = false);
    }

    public static synchronized boolean startDown(long handle, String url) {
        return update(handle, player -> {
            player.download = true;
            player.downloadUrl = url;
        });
    }

    public static synchronized boolean stopDown(long handle) {
        return update(handle, player -> player.download = false);
    }

    public static synchronized boolean clearCache(long handle) {
        return players.containsKey(handle);
    }

    public static synchronized boolean save(long handle, String path, int startHour, int endHour) {
        return players.containsKey(handle) && writePlaceholder(path, "recording " + startHour + "-" + endHour);
    }

    public static synchronized boolean saveNVR(long handle, String path, int startChannel, int channelNum, int duraSec) {
        return players.containsKey(handle) && writePlaceholder(path, "NVR recording " + duraSec + " s");
    }

    public static synchronized boolean screenshot(long handle, String path, int channel, int type, float x, float y, int beginTime) {
        return players.containsKey(handle) && writePlaceholder(path, "screenshot at " + beginTime);
    }

    public static synchronized boolean saveMP4(String cardPath, String outPath, int channel, int beginTime, int endTime) {
        return new File(cardPath).exists() && writePlaceholder(outPath, "MP4 " + beginTime + "-" + endTime);
    }

    public static synchronized boolean saveMP4Rate(String cardPath, String outPath, double rate) {
        return new File(cardPath).exists() && writePlaceholder(outPath, "MP4 at rate " + rate);
    }

    public static synchronized boolean saveWAVE(String cardPath, String outPath, int duraSec, int cardTime, int seatType) {
        return new File(cardPath).exists() && writePlaceholder(outPath, "WAVE " + duraSec + " s");
    }

    private static boolean setState(long handle, int state) {
        return update(handle, player -> {
            player.state = state;
            report(player);
        });
    }

    /** Applies the change to the player and answers true, or answers false for a handle not held. */
    private static boolean update(long handle, Consumer<Player> change) {
        Player player = players.get(handle);
        if (player == null) return false;
        change.accept(player);
        return true;
    }

    private static boolean link(long handle, long subHandle, int slot) {
        return players.containsKey(subHandle) && update(handle, player -> player.subPlayers[slot] = subHandle);
    }

    private static void report(Player player) {
        if (progressCallback != null) {
            progressCallback.app_player_progress(player.textureId, player.state, 0, 0, player.position, 0, 0, 0, 0L, 0L);
        }
    }

    private static boolean writePlaceholder(String path, String what) {
        try {
            Files.write(Paths.get(path), ("placeholder " + what + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
