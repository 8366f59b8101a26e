/*
 * Checks the callback order of tasks built with TaskBuilder. A successful task calls onStarted,
 * then the success hook, then onSuccess, and an exception thrown by the body becomes onFailure
 * with its message. A task cancelled before it runs reports only onCancelled, once, even when run
 * is called later. The latch is counted down on success or failure so tests can wait for the
 * executor thread.
 */
package com.teltatra.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.teltatra.core.threadpool.CVExecutorSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskBuilderTest {
    /**
     * A copy-on-write list because callbacks add to it on executor threads while the test thread
     * reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private final TaskCallback<String> callback = new TaskCallback<String>() {
        @Override
        public void onStarted(Task task, Bundle extras) {
            events.add("started");
        }

        @Override
        public void onCancelled(Task task, Bundle extras) {
            events.add("cancelled");
        }

        @Override
        public void onSuccess(Task task, String result, Bundle extras) {
            events.add("success " + result);
            done.countDown();
        }

        @Override
        public void onFailure(Task task, Throwable throwable, Bundle extras) {
            events.add("failure " + throwable.getMessage());
            done.countDown();
        }
    };

    @Test
    public void success() throws Exception {
        assertTrue(TaskBuilder.<String>create(() -> new TaskExecuteResult<String>().setSuccess(true).setResult("r"), callback)
                .on(CVExecutorSupplier.getInstance().getCoreTaskExecutor())
                .success((result, extras) -> events.add("hook " + result))
                .start());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[started, hook r, success r]", events.toString());
    }

    @Test
    public void failure() throws Exception {
        TaskBuilder.<String>create(() -> {
            throw new IllegalStateException("boom");
        }, callback).on(CVExecutorSupplier.forBackgroundTasks()).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[started, failure boom]", events.toString());
    }

    @Test
    public void cancelBeforeStartRunsNothingAndNotifiesOnce() {
        TaskFuture task = TaskBuilder.create(() -> new TaskExecuteResult<String>().setSuccess(true), callback)
                .on(CVExecutorSupplier.getInstance().getCoreTaskExecutor()).build();
        // Only the first cancel succeeds; the second returns false.
        assertTrue(task.cancel());
        assertFalse(task.cancel());
        ((Task) task).run();
        assertEquals("[cancelled]", events.toString());
    }
}
