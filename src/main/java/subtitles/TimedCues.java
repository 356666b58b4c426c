package subtitles;

import java.util.List;

/**
 * A timeline of cues: the times at which the set of active cues can change, and the cues active at
 * a given time.
 */
public interface TimedCues {
    /** Returns the index of the first event after the time, or -1 when there is none. */
    int nextEventIndex(long time);

    /** Returns the time of the event at the index, from 0 to eventCount() - 1. */
    long eventTime(int index);

    /** Returns the cues active at the time. */
    List<Cue> cuesAt(long time);

    int eventCount();
}
