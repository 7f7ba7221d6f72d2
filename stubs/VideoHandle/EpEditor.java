package VideoHandle;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for EpMedia's editor, which runs ffmpeg (native code, not served). It hands on to
 * mp4parser (com.googlecode.mp4parser:isoparser): a clip is cut from the file's samples, and a
 * merge appends the videos' tracks of each kind (picture, sound, ...) one after another, without
 * coding them again. Like the library, it works on the caller's thread and reports to the
 * listener before it returns.
 */
public class EpEditor {

    /**
     * Where the result goes. Pieces of one file keep its size, so the size asked for changes
     * nothing.
     */
    public static class OutputOption {
        private final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }

        public String getOutPath() {
            return outPath;
        }

        public void setWidth(int width) {
        }

        public void setHeight(int height) {
        }
    }

    public static void exec(EpVideo video, OutputOption output, OnEditorListener listener) {
        write(Collections.singletonList(video), output, listener);
    }

    public static void merge(List<EpVideo> videos, OutputOption output, OnEditorListener listener) {
        if (videos.isEmpty()) {
            throw new IllegalArgumentException("No video to merge");
        }
        write(videos, output, listener);
    }

    /**
     * onProgress is never called here, and the listener hears nothing until the file is written;
     * EpMedia's editor reports progress while ffmpeg runs.
     */
    private static void write(List<EpVideo> videos, OutputOption output, OnEditorListener listener) {
        List<Movie> movies = new ArrayList<>();
        boolean written = false;
        try {
            for (EpVideo video : videos) {
                movies.add(video.toMovie());
            }
            Movie result = new Movie();
            Set<String> handlers = new LinkedHashSet<>();
            for (Track track : movies.get(0).getTracks()) {
                handlers.add(track.getHandler());
            }
            for (String handler : handlers) {
                List<Track> parts = new ArrayList<>();
                for (Movie movie : movies) {
                    for (Track track : movie.getTracks()) {
                        if (handler.equals(track.getHandler())) {
                            parts.add(track);
                        }
                    }
                }
                if (!parts.isEmpty()) {
                    result.addTrack(parts.size() == 1 ? parts.get(0) : new AppendTrack(parts.toArray(new Track[0])));
                }
            }
            try (FileOutputStream out = new FileOutputStream(output.getOutPath())) {
                new DefaultMp4Builder().build(result).writeContainer(out.getChannel());
            }
            written = true;
        } catch (IOException | RuntimeException e) {
            new File(output.getOutPath()).delete();
        } finally {
            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    try {
                        track.close();
                    } catch (IOException e) {
                        // Only read; nothing is lost.
                    }
                }
            }
        }
        if (written) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
