/*
 * Serves a fixed list of timed cues, treating the start and end of every cue as an event time.
 * Those times are stored twice: interleaved per cue, in cue order, and as one sorted array. The
 * sorted array answers event lookups by position. cuesAt scans the interleaved array to find the
 * cues active at a time, then appends the ones without a position, stacked by start.
 */
package calbenix.cues;

import common.ArraySearch;
import common.Checks;

import subtitles.Cue;
import subtitles.TimedCues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SegmentSubtitle implements TimedCues {
   /**
    * Copied into a new list before wrapping, so later changes to the caller's list do not reach
    * these cues.
    */
   private final List<CueEntry> cues;
   /**
    * Holds each cue's start at 2*i and its end at 2*i+1, in the same order as cues; three entries
    * give six values.
    */
   private final long[] bounds;
   private final long[] sortedBounds;

   public SegmentSubtitle(List<CueEntry> entries) {
      this.cues = Collections.unmodifiableList(new ArrayList<>(entries));
      this.bounds = new long[entries.size() * 2];

      for(int index = 0; index < entries.size(); ++index) {
         CueEntry entry = entries.get(index);
         this.bounds[index * 2] = entry.startTime;
         this.bounds[index * 2 + 1] = entry.endTime;
      }

      // The sorted copy keeps duplicates, so two cues sharing a boundary count as two events in
      // eventCount.
      this.sortedBounds = Arrays.copyOf(this.bounds, this.bounds.length);
      Arrays.sort(this.sortedBounds);
   }

   @Override
   public int nextEventIndex(long time) {
      int index = ArraySearch.ceilingIndex(this.sortedBounds, time, false, false);
      // An index equal to the array length means the search ran past the last boundary, which is
      // reported as -1.
      if (index < this.sortedBounds.length) {
         return index;
      }

      return -1;
   }

   @Override
   public long eventTime(int index) {
      Checks.checkArgument(index >= 0);
      Checks.checkArgument(index < this.sortedBounds.length);
      return this.sortedBounds[index];
   }

   @Override
   public List<Cue> cuesAt(long time) {
      List<Cue> result = new ArrayList<>();
      List<CueEntry> unpositioned = new ArrayList<>();

      for(int index = 0; index < this.cues.size(); ++index) {
         long start = this.bounds[index * 2];
         // A cue is active on the half-open span start <= time < end, so at its own end time it is
         // already gone.
         if (start <= time) {
            long end = this.bounds[index * 2 + 1];
            if (time < end) {
               CueEntry entry = this.cues.get(index);
               // -Float.MAX_VALUE marks a cue without a position
               if (entry.cue.position == -Float.MAX_VALUE) {
                  unpositioned.add(entry);
               } else {
                  result.add(entry.cue);
               }
            }
         }
      }

      // Collections.sort is stable, so cues with equal starts keep their list order.
      Collections.sort(unpositioned, (first, second) -> Long.compare(first.startTime, second.startTime));

      // cues without a position are stacked in start order
      for(int order = 0; order < unpositioned.size(); ++order) {
         // Positioned cues come first, in list order. For example, unpositioned cues starting at 5
         // and 2 get positions -1 (the one at 2) and -2.
         result.add(unpositioned.get(order).cue.toBuilder().setPosition(-1 - order, 1).build());
      }

      return result;
   }

   @Override
   public int eventCount() {
      return this.sortedBounds.length;
   }
}
