package com.sec.android.mimage.gear360editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        Thread.sleep(300);
        assertTrue("nothing runs before the preview releases the queue", done.isEmpty());
        assertTrue(manager.isOriginalRunning());

        manager.releaseOriginal();
        long end = System.currentTimeMillis() + 5000;
        while (done.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(List.of("first", "nested", "first end", "second"), done);
        manager.onDestroy();
    }
}
