package VideoHandle;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for EpMedia's video (EpMedia runs ffmpeg: native code, not served): an MP4 file, or a
 * clip of it, that EpEditor writes out with mp4parser.
 */
public class EpVideo {
    private final String path;
    private double clipStart = -1;
    private double clipLength;

    public EpVideo(String path) {
        this.path = path;
    }

    /**
     * Keeps only length seconds from start.
     */
    public void clip(float start, float length) {
        clipStart = start;
        clipLength = length;
    }

    /**
     * The file's tracks, cut to the clip. The cut begins at the video's last key frame at or before
     * the start, so that the clip plays from its first frame; the sound is cut at the same time.
     */
    Movie toMovie() throws IOException {
        Movie movie = MovieCreator.build(path);
        if (clipStart < 0) {
            return movie;
        }
        double start = clipStart;
        for (Track track : movie.getTracks()) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = Math.min(start, lastSyncTime(track, clipStart));
            }
        }
        // The end stays at clipStart + clipLength, so a clip moved back to a key frame runs longer
        // than asked. For example, clip(5, 3) with key frames every 2 s keeps 4 s to 8 s.
        // EpMedia's ffmpeg cut codes the clip again and keeps the length asked for.
        double end = clipStart + clipLength;
        List<Track> tracks = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            int first = -1;
            int last = durations.length;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                if (first < 0 && time >= start) {
                    first = i;
                }
                if (time >= end) {
                    last = i;
                    break;
                }
                time += (double) durations[i] / timescale;
            }
            if (first >= 0 && first < last) {
                tracks.add(new CroppedTrack(track, first, last));
            }
        }
        movie.setTracks(tracks);
        return movie;
    }

    /**
     * The time of the last key frame at or before time, in seconds.
     */
    private static double lastSyncTime(Track track, double time) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double sampleTime = 0;
        double syncTime = 0;
        int next = 0;
        for (int i = 0; i < durations.length && sampleTime <= time; i++) {
            // Sync sample numbers count from 1.
            if (next < syncSamples.length && syncSamples[next] == i + 1) {
                syncTime = sampleTime;
                next++;
            }
            sampleTime += (double) durations[i] / timescale;
        }
        return syncTime;
    }
}
