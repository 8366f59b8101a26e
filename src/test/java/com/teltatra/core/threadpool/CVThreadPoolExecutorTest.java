/*
 * Checks that a one-thread CVThreadPoolExecutor, whose work queue is a PriorityBlockingQueue
 * ordered by PriorityComparator.DEFAULT, takes queued tasks by priority and then by ascending
 * sequence. A plain Runnable lands between IMMEDIATE and NORMAL. A gate task holds the only worker
 * while the others queue, so their run order comes from the queue and not from submission order.
 */
package com.teltatra.core.threadpool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CVThreadPoolExecutorTest {
    /**
     * The pool thread writes this list and the test thread reads it, so a concurrent list is used.
     */
    private final List<String> order = new CopyOnWriteArrayList<>();

    /**
     * When it runs, each Job adds its priority name and sequence to order; for example, LOW and 1
     * give "LOW1".
     */
    private Runnable job(final PriorityComparable.Priority priority, final int sequence) {
        class Job implements Runnable, PriorityComparable {
            @Override
            public void run() {
                order.add(priority + "" + sequence);
            }

            @Override
            public Priority priority() {
                return priority;
            }

            @Override
            public int sequence() {
                return sequence;
            }
        }
        return new Job();
    }

    @Test
    public void submittedJobsRunByPriorityThenSequence() throws Exception {
        CVThreadPoolExecutor executor = new CVThreadPoolExecutor(1, CVThreadPoolExecutor.POOL_PRIORITY.BACKGROUND,
                new PriorityBlockingQueue<Runnable>(11, PriorityComparator.DEFAULT));
        CountDownLatch gate = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        executor.submit(job(PriorityComparable.Priority.LOW, 1));
        executor.submit(job(PriorityComparable.Priority.NORMAL, 3));
        executor.execute(() -> order.add("plain"));
        executor.submit(job(PriorityComparable.Priority.NORMAL, 2));
        executor.submit(job(PriorityComparable.Priority.IMMEDIATE, 4));
        // The gate opens only after all four jobs and the plain task are in the queue, so the
        // worker takes them in queue order.
        gate.countDown();
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals("[IMMEDIATE4, plain, NORMAL2, NORMAL3, LOW1]", order.toString());
    }
}
