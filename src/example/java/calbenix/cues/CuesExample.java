/*
 * Prints the event times of a three-cue timeline, the next event index after four times, and the
 * text and position of the cues active at four other times; nothing is asserted.
 */
package calbenix.cues;

import java.util.Arrays;

import org.junit.Test;

import subtitles.Cue;

/** Builds a cue timeline and prints its events and the cues active at a few times. */
public class CuesExample {
    @Test
    public void run() {
        SegmentSubtitle timeline = new SegmentSubtitle(Arrays.asList(
                new CueEntry(new Cue.Builder().setText("Hello").build(), 1000, 4000),
                new CueEntry(new Cue.Builder().setText("Top line").setPosition(0.1f, 0).build(), 2000, 5000),
                new CueEntry(new Cue.Builder().setText("World").build(), 3000, 6000)));

        StringBuilder events = new StringBuilder();
        // Each cue's start and end is an event, so this prints 1000 to 6000 in steps of 1000.
        for (int i = 0; i < timeline.eventCount(); i++) events.append(' ').append(timeline.eventTime(i));
        System.out.println("event times:" + events);
        for (long time : new long[] {0, 2000, 3500, 6000}) {
            // Only events strictly after the time count: 2000 gives 2, 3500 gives 3, and 6000
            // gives -1.
            System.out.println("next event index after " + time + ": " + timeline.nextEventIndex(time));
        }
        for (long time : new long[] {500, 1000, 3500, 5500}) {
            StringBuilder active = new StringBuilder();
            for (Object cue : timeline.cuesAt(time)) {
                active.append(" \"").append(((Cue) cue).text).append("\" at ").append(((Cue) cue).position);
            }
            System.out.println("active at " + time + ":" + active);
        }
    }
}
