/*
 * Two tests of a BGThreadManager built with a null argument. In the first, jobs queued before
 * releaseOriginal stay waiting while isOriginalRunning reports true, and after the release they
 * run in order, with a job added from inside a running job executed at once within it. In the
 * second, onDestroy racing the worker after it has taken a job must neither crash the worker
 * thread nor run the job. Each test ends with onDestroy.
 */
package com.sec.android.mimage.gear360editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The original-image job queue that every full-size edit goes through. */
@RunWith(RobolectricTestRunner.class)
public class BGThreadManagerTest {

    @Test
    public void jobsWaitForTheReleaseThenRunInOrderAndNestedJobsRunInline() throws Exception {
        BGThreadManager manager = new BGThreadManager(null);
        List<String> done = new CopyOnWriteArrayList<>();
        manager.addOriginalJob(() -> {
            done.add("first");
            manager.addOriginalJob(() -> done.add("nested"));
            done.add("first end");
        });
        manager.addOriginalJob(() -> done.add("second"));
        // The 300 ms sleep gives a worker time to run a job too early, if it were going to.
        Thread.sleep(300);
        assertTrue("nothing runs before the preview releases the queue", done.isEmpty());
        assertTrue(manager.isOriginalRunning());

        manager.releaseOriginal();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until all four entries are in.
        while (done.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // nested sits between first and first end, so a job added from a running job runs inline
        // rather than being queued after second.
        assertEquals(List.of("first", "nested", "first end", "second"), done);
        manager.onDestroy();
    }

    @Test
    public void closingWhileTheWorkerTakesAJobDropsTheJobWithoutACrash() throws Exception {
        BGThreadManager manager = new BGThreadManager(null);
        Thread test = Thread.currentThread();
        CountDownLatch taken = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        List<String> done = new CopyOnWriteArrayList<>();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception on the worker thread lands in crashes instead of being lost; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The worker names a job in its log after it takes it off the queue and before it
            // locks, so this job holds the worker there until the editor has closed the manager.
            manager.addOriginalJob(new Runnable() {
                public void run() {
                    done.add("job");
                }

                public String toString() {
                    // Only a call from another thread blocks here, so a toString on the test
                    // thread returns at once.
                    if (Thread.currentThread() != test) {
                        taken.countDown();
                        try {
                            closed.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                    }
                    return "job";
                }
            });
            manager.releaseOriginal();
            assertTrue(taken.await(5, TimeUnit.SECONDS));
            manager.onDestroy();
            closed.countDown();
            // The sleep lets the released worker carry on past its lock, so a crash or a run of
            // the job would show up before the checks.
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
            assertTrue("a closed manager runs no more jobs", done.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
