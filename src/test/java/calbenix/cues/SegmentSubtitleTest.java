/*
 * Checks two rules of the timeline. Its events are every cue's start and end, sorted, with
 * duplicates kept. Among the cues active at a time, a cue with a position keeps it, and cues
 * without one are stacked at -1, -2, and so on in start order.
 */
package calbenix.cues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import subtitles.Cue;

public class SegmentSubtitleTest {
    private static CueEntry entry(String text, float position, long start, long end) {
        return new CueEntry(new Cue.Builder().setText(text).setPosition(position, 0).build(), start, end);
    }

    private static CueEntry unpositioned(String text, long start, long end) {
        return new CueEntry(new Cue.Builder().setText(text).build(), start, end);
    }

    @Test
    public void eventsAreTheSortedCueTimesWithDuplicates() {
        SegmentSubtitle timeline = new SegmentSubtitle(Arrays.asList(unpositioned("b", 5, 9), unpositioned("a", 0, 5)));

        assertEquals(4, timeline.eventCount());
        assertEquals(Arrays.asList(0L, 5L, 5L, 9L), Arrays.asList(timeline.eventTime(0), timeline.eventTime(1),
                timeline.eventTime(2), timeline.eventTime(3)));
        assertEquals(0, timeline.nextEventIndex(-1));
        assertEquals(1, timeline.nextEventIndex(0));
        // The next event must be strictly after the time, so both events at 5 are skipped and
        // index 3, at time 9, is returned.
        assertEquals(3, timeline.nextEventIndex(5));
        assertEquals(-1, timeline.nextEventIndex(9));
        assertThrows(IllegalArgumentException.class, () -> timeline.eventTime(4));
        assertThrows(IllegalArgumentException.class, () -> timeline.eventTime(-1));
    }

    @Test
    public void activeCuesStackTheUnpositionedInStartOrder() {
        // At time 3, "ended" (0 to 3) has just stopped while "late" has just begun, so an end is
        // exclusive and a start inclusive.
        SegmentSubtitle timeline = new SegmentSubtitle(Arrays.asList(unpositioned("late", 3, 10),
                entry("placed", 0.5f, 1, 10), unpositioned("early", 1, 10), unpositioned("ended", 0, 3)));

        List<Cue> cues = timeline.cuesAt(3);

        assertEquals(3, cues.size());
        assertEquals("placed", cues.get(0).text);
        assertEquals(0.5f, cues.get(0).position, 0f);
        assertEquals("early", cues.get(1).text);
        assertEquals(-1f, cues.get(1).position, 0f);
        // Stacked cues get position type 1.
        assertEquals(1, cues.get(1).positionType);
        assertEquals("late", cues.get(2).text);
        assertEquals(-2f, cues.get(2).position, 0f);
    }
}
