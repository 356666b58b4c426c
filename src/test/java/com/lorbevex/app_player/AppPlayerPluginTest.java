/*
 * Attaches the player plug-in to a host binding and drives it over the app_player method channel
 * as Dart would. It checks each reply and the progress events that arrive on the app_player/event
 * channel. A player is created first and named afterwards by its texture id. Each test builds its
 * own binding and collects events into its own list from attach on.
 */
package com.lorbevex.app_player;

import static host.Dart.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import host.Dart;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plug-in as the Flutter host joins it, with the native player's stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerPluginTest {
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;

    private final FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication());
    private final BinaryMessenger messenger = binding.getBinaryMessenger();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void attach() {
        new AppPlayerPlugin().onAttachedToEngine(binding);
        messenger.listen("app_player/event", null, events::add);
    }

    private Object call(String method, Object arguments) {
        return Dart.call(messenger, "app_player", method, arguments);
    }

    private long create() {
        // Three integers make a well-formed create; with only two the create fails, as the last
        // test shows.
        return (Long) ((Map<?, ?>) call("app_player_create", list(0, 1, 0))).get("textureId");
    }

    /** The progress events' [id, state, current], in order. */
    private List<List<Object>> progress() {
        List<List<Object>> progress = new ArrayList<>();
        for (Object event : events) {
            // Only lists of ten values count as progress events; their first, second and fifth
            // values are the id, the state and the current position.
            List<?> values = (List<?>) event;
            if (values.size() == 10) progress.add(list(values.get(0), values.get(1), values.get(4)));
        }
        return progress;
    }

    private List<Object> lastProgress() {
        List<List<Object>> progress = progress();
        // Throws IndexOutOfBoundsException when no progress event has arrived yet.
        return progress.get(progress.size() - 1);
    }

    @Test
    public void attachServesTheChannelsAndReportsProgress() {
        long id = create();

        assertEquals(true, call("app_player_start", id));
        // Starting reports PLAYING with position 0, since nothing has set a position.
        assertEquals(list(id, PLAYING, 0), lastProgress());
    }

    @Test
    public void createAnswersWithTheTextureIdThatKeysThePlayer() {
        Map<?, ?> reply = (Map<?, ?>) call("app_player_create", list(0, 1, 0));
        long textureId = (Long) reply.get("textureId");
        long playerId = (Long) reply.get("playerId");

        assertEquals(true, reply.get("result"));
        // The reply holds two different ids. Only the texture id is accepted by later calls, as
        // the start with playerId answering false shows.
        assertNotEquals(textureId, playerId);
        // A second create gets a different texture id.
        assertNotEquals(textureId, create());
        assertEquals(true, call("app_player_start", textureId));
        assertEquals(false, call("app_player_start", playerId));
    }

    @Test
    public void playbackCallsDriveThePlayerUntilDestroy() {
        long id = create();

        assertEquals(true, call("app_player_source", list(id, 0, "rtsp://camera/1")));
        assertEquals(true, call("app_player_start", id));
        assertEquals(true, call("app_player_pause", id));
        // Pausing reports PAUSED with the position still at 0.
        assertEquals(list(id, PAUSED, 0), lastProgress());
        assertEquals(true, call("app_player_resume", id));
        assertEquals(true, call("app_player_progress", list(id, 30)));
        // Setting the position to 30 reports it at once, with the PLAYING state that resume set.
        assertEquals(list(id, PLAYING, 30), lastProgress());
        assertEquals(true, call("app_player_speed", list(id, 2.0)));
        assertEquals(true, call("app_player_change", list(id, 640, 480)));
        assertEquals(true, call("app_player_stop", id));
        // Stop keeps the last position, 30, in its report.
        assertEquals(list(id, STOPPED, 30), lastProgress());

        assertEquals(true, call("app_player_destroy", id));
        // Once destroyed, the id answers false to every call tried here, destroy included.
        assertEquals(false, call("app_player_start", id));
        assertEquals(false, call("app_player_destroy", id));
    }

    @Test
    public void subPlayersLinkOnlyKnownPlayers() {
        long main = create(), sub = create();

        // Each enable call takes the main id and then the sub id; disable takes the main id alone.
        assertEquals(true, call("app_player_enable_sub_player", list(main, sub)));
        assertEquals(true, call("app_player_enable_sub2_player", list(main, sub)));
        assertEquals(true, call("app_player_enable_sub3_player", list(main, sub)));
        // An unknown sub id answers false even though the main id is known.
        assertEquals(false, call("app_player_enable_sub2_player", list(main, 424242L)));
        assertEquals(true, call("app_player_disable_sub_player", main));
    }

    @Test
    public void cameraFlipsAndReportsItsSide() {
        long id = create();

        // A camera value of 1 is reported as the front camera, and 0 as not.
        assertEquals(true, call("flip_camera", list(id, 1)));
        assertEquals(true, call("isFrontCamera", list(id)));
        assertEquals(true, call("flip_camera", list(id, 0)));
        assertEquals(false, call("isFrontCamera", list(id)));
        assertEquals(true, call("changeCameraFrameRate", list(id, 25)));
    }

    @Test
    public void voiceCallsAnswerForTheirPlayer() {
        long id = create();

        // Voice calls take the bare id, except start_record and soundTouch, which take a list of
        // the id and one integer.
        assertEquals(true, call("app_player_start_voice", id));
        assertEquals(true, call("app_player_stop_voice", id));
        assertEquals(true, call("app_player_start_record", list(id, 1)));
        assertEquals(true, call("app_player_stop_record", id));
        assertEquals(true, call("app_player_soundTouch", list(id, 3)));
    }

    @Test
    public void fileCallsWriteTheirFiles() throws Exception {
        long id = create();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File card = new File(folder, "card.dat");

        // Save, save_nvr and screenshot take the player id and an output path, and write that
        // file.
        assertEquals(true, call("app_player_save", list(id, new File(folder, "a.rec").getPath(), 0, 1)));
        assertEquals(true, call("app_player_save_nvr", list(id, new File(folder, "b.rec").getPath(), 0, 4, 60)));
        assertEquals(true, call("app_player_screenshot", list(id, new File(folder, "c.jpg").getPath(), 0, 0, 0.5, 0.5, 10)));
        assertTrue(new File(folder, "a.rec").exists() && new File(folder, "b.rec").exists() && new File(folder, "c.jpg").exists());
        assertEquals(true, call("app_player_start_down", list(id, "http://camera/clip")));
        assertEquals(true, call("app_player_stop_down", list(id)));
        assertEquals(true, call("app_player_clear", list(id)));

        String mp4 = new File(folder, "d.mp4").getPath();
        // The mp4, mp4_rate and wave calls take a card file path instead of a player id. While the
        // card file is missing, save_mp4 answers false and writes nothing.
        assertEquals(false, call("app_player_save_mp4", list(card.getPath(), mp4, 0, 0, 10, 0)));
        assertFalse(new File(mp4).exists());
        assertTrue(card.createNewFile());
        assertEquals(true, call("app_player_save_mp4", list(card.getPath(), mp4, 0, 0, 10, 0)));
        assertEquals(true, call("app_player_save_mp4_rate", list(card.getPath(), new File(folder, "e.mp4").getPath(), 2.0)));
        assertEquals(true, call("app_player_save_wave", list(card.getPath(), new File(folder, "f.wav").getPath(), 10, 0, 1)));
        assertTrue(new File(mp4).exists() && new File(folder, "e.mp4").exists() && new File(folder, "f.wav").exists());
    }

    @Test
    public void noEventsAfterCancel() {
        long id = create();
        // With the event stream cancelled, the call still succeeds but no event is collected.
        messenger.cancel("app_player/event", null);

        assertEquals(true, call("app_player_start", id));
        assertTrue(events.isEmpty());
    }

    @Test
    public void sourceStopsOtherPlayersOfTheSameSource() {
        long first = create(), second = create(), other = create();
        call("app_player_source", list(first, 0, "rtsp://camera/1"));
        call("app_player_source", list(other, 0, "rtsp://camera/2"));
        call("app_player_start", first);
        call("app_player_start", other);
        events.clear();

        // Giving the second player camera 1's source stops the first player, which holds the same
        // source, and reports it STOPPED at 0. The player on camera 2 gets no STOPPED report.
        assertEquals(true, call("app_player_source", list(second, 0, "rtsp://camera/1")));
        assertTrue(progress().contains(list(first, STOPPED, 0)));
        assertFalse(progress().contains(list(other, STOPPED, 0)));
    }

    @Test
    public void malformedArgumentsAndUnknownIdsAnswerFalse() {
        long id = create();

        // Each call needs its own argument shape: start takes a bare id, stop_down a one-element
        // list, change an id with width and height, and progress an id with a position. Any other
        // shape answers false.
        assertEquals(false, call("app_player_start", list(id)));
        assertEquals(false, call("app_player_stop_down", id));
        assertEquals(false, call("app_player_change", list(id, 640)));
        assertEquals(false, call("app_player_progress", list(id)));
        assertEquals(false, call("app_player_clear", list((Object) null)));
        assertEquals(false, call("app_player_source", list(424242L, 0, "rtsp://camera/1")));
        assertEquals(false, call("isFrontCamera", list(424242L)));
        Map<?, ?> reply = (Map<?, ?>) call("app_player_create", list(0, 1));
        assertEquals(false, reply.get("result"));
        // A failed create gives textureId as the Integer 0, while a successful one gives a Long,
        // so the check compares with an int.
        assertEquals(0, reply.get("textureId"));
        // A method the plug-in does not know gets notImplemented, not false.
        assertEquals(Dart.NOT_IMPLEMENTED, call("app_player_rewind", id));
    }
}
