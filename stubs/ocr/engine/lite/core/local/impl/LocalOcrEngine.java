package ocr.engine.lite.core.local.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ocr.model.text.OcrLine;

/**
 * Stand-in for the on-device OCR engine (a native library, not served). It hands on to Debian's
 * tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim), in Chinese and English: a
 * picture goes to it as a PNG file in the app's cache, and each line it reads comes back with
 * its words' mean confidence and its box. One engine serves the whole app; a caller holds its
 * lock from detect to the last result it reads.
 */
public class LocalOcrEngine {
    private static final String TAG = "LocalOcrEngine";
    private static final LocalOcrEngine instance = new LocalOcrEngine();

    private File cacheDir;
    private List<OcrLine> results = Collections.emptyList();

    public static LocalOcrEngine getInstance() {
        return instance;
    }

    /**
     * Keeps the app's cache folder for the pictures; cheap, so it may be called before each use.
     */
    public synchronized void init(Context context) {
        cacheDir = context.getCacheDir();
    }

    public synchronized void detect(Bitmap bitmap) {
        results = Collections.emptyList();
        File file = new File(cacheDir, "ocr-picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "cannot write the picture", e);
            return;
        }
        detect(file.getPath());
        file.delete();
    }

    /**
     * Reads a picture file.
     */
    public synchronized void detect(String path) {
        List<OcrLine> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("tesseract", path, "stdout", "-l", "chi_sim+eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                readLines(reader, lines);
            }
            process.waitFor();
        } catch (IOException e) {
            Log.w(TAG, "tesseract failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        results = lines;
    }

    /**
     * tesseract's TSV has a row per line (level 4, with its box) followed by a row per word (level
     * 5, with its confidence 0 to 100 and its text).
     */
    private static void readLines(BufferedReader reader, List<OcrLine> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        float confidence = 0;
        int words = 0;
        List<Point> box = null;
        String row;
        while ((row = reader.readLine()) != null) {
            String[] cols = row.split("\t", 12);
            if (cols.length < 12 || !cols[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(cols[0]);
            if (level == 4) {
                addLine(lines, text, confidence, words, box);
                int left = Integer.parseInt(cols[6]);
                int top = Integer.parseInt(cols[7]);
                int right = left + Integer.parseInt(cols[8]);
                int bottom = top + Integer.parseInt(cols[9]);
                box = Arrays.asList(new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom));
                text.setLength(0);
                confidence = 0;
                words = 0;
            } else if (level == 5 && !cols[11].trim().isEmpty()) {
                String word = cols[11].trim();
                // Words of Latin letters or digits keep a space between them; Chinese runs on.
                if (text.length() > 0 && isLatin(text.charAt(text.length() - 1)) && isLatin(word.charAt(0))) {
                    text.append(' ');
                }
                text.append(word);
                confidence += Float.parseFloat(cols[10]);
                words++;
            }
        }
        addLine(lines, text, confidence, words, box);
    }

    private static boolean isLatin(char c) {
        return c < 0x80 && Character.isLetterOrDigit(c);
    }

    private static void addLine(List<OcrLine> lines, StringBuilder text, float confidence, int words, List<Point> box) {
        if (words > 0) {
            lines.add(new OcrLine(text.toString(), confidence / words / 100, box));
        }
    }

    public synchronized boolean hasResult() {
        return !results.isEmpty();
    }

    public synchronized List<OcrLine> getResults() {
        return results;
    }
}
