/*
 * Checks that play history keeps only the latest position for each path, skips files ending in
 * .dmmp4 and returns -1 for a path it does not have.
 */
package com.elvator.rmbread.video;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.elvator.rmbread.AppTest;

import org.junit.Test;

public class PlayRecordHelperTest extends AppTest {

    @Test
    public void keepsOnePositionPerVideoAndNoneForDmmp4() {
        PlayRecordHelper history = new PlayRecordHelper(app);
        history.saveRecord("/sdcard/a.mp4", 1000);
        history.saveRecord("/sdcard/b.mp4", 2000);
        // A second save for a.mp4 replaces the first, so the table has 2 rows, not 3.
        history.saveRecord("/sdcard/a.mp4", 3000);
        history.saveRecord("/sdcard/c.dmmp4", 4000);
        assertEquals(3000, history.getDurationByUri("/sdcard/a.mp4"));
        assertEquals(-1, history.getDurationByUri("/sdcard/c.dmmp4"));
        try (Cursor records = history.queryAllRecords()) {
            assertEquals(2, records.getCount());
        }
    }
}
