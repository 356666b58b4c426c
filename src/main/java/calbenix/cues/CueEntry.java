package calbenix.cues;

import subtitles.Cue;

/** A cue with its start and end time. */
final class CueEntry {
    final Cue cue;
    final long startTime;
    final long endTime;

    CueEntry(Cue cue, long startTime, long endTime) {
        this.cue = cue;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
