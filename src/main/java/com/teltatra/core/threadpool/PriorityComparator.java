/*
 * Ascending order puts the most urgent runnable first, so a queue that takes its least element
 * runs it next.
 */
package com.teltatra.core.threadpool;

import java.util.Comparator;

/**
 * Orders runnables by priority, then by sequence. A runnable that is not PriorityComparable counts
 * as NORMAL with sequence 0.
 */
public class PriorityComparator implements Comparator<Runnable> {
    public static final PriorityComparator DEFAULT = new PriorityComparator();

    @Override
    public int compare(Runnable a, Runnable b) {
        // Enum order decides: IMMEDIATE < NORMAL < LOW, so (LOW, 1) against (NORMAL, 5) gives a
        // positive result and the NORMAL one goes first.
        int result = priority(a).compareTo(priority(b));
        // Integer.compare avoids the overflow that subtracting two sequences could hit.
        return result != 0 ? result : Integer.compare(sequence(a), sequence(b));
    }

    private static PriorityComparable.Priority priority(Runnable r) {
        if (r instanceof PriorityComparable) {
            PriorityComparable.Priority p = ((PriorityComparable) r).priority();
            if (p != null) {
                return p;
            }
        }
        return PriorityComparable.Priority.NORMAL;
    }

    private static int sequence(Runnable r) {
        return r instanceof PriorityComparable ? ((PriorityComparable) r).sequence() : 0;
    }
}
