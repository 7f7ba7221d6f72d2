/*
 * Base of the video screen tests: it makes files on external storage that the shadow media player
 * and frame reader know as videos of a given length, opens a plain caller activity to start
 * screens from, and runs rows of the menu dialog shown last by touch.
 */
package com.elvator.rmbread.video;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Videos on the device's storage, as its media player and frame reader know them, and the
 * touches the video screens and their dialogs take.
 */
public abstract class VideoTest extends AppTest {
    /**
     * A video of durationMs in the folder dir of the external storage.
     */
    protected static File video(String dir, String name, int durationMs) throws IOException {
        // The folder is made first, so a new folder name works; the file itself stays empty, since
        // only the shadows give it a length.
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return playable(file, durationMs);
    }

    /**
     * The file, as the device's media player and frame reader know a video of durationMs.
     */
    protected static File playable(File file, int durationMs) {
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // The second value is the preparation delay, 0 here, so preparing the player takes no
        // time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /**
     * A plain activity whose started intents the tests read back to open the screen under test.
     */
    protected static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the row of the menu shown last: swipes down to it and double-taps.
     */
    protected static void choose(int row) {
        View list = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        for (int i = 0; i <= row; i++) {
            // One swipe more than the row number, so focus starts before the first row, as with
            // the page keys.
            touch(list, 300, 300, 0, 200);
        }
        // Two touches with no movement make the double tap that runs the row.
        touch(list, 300, 300, 0, 0);
        touch(list, 300, 300, 0, 0);
    }
}
