package ocr.model.text;

import android.graphics.Point;

import java.util.List;

/**
 * Part of the LocalOcrEngine stand-in: one line of text it read, with its confidence (0 to 1) and
 * its box as four corners in the picture's pixels: top left, top right, bottom right, bottom left.
 */
public class OcrLine {
    private final String text;
    private final float score;
    private final List<Point> points;

    public OcrLine(String text, float score, List<Point> points) {
        this.text = text;
        this.score = score;
        this.points = points;
    }

    public String getText() {
        return text;
    }

    public float getScore() {
        return score;
    }

    public List<Point> getPoints() {
        return points;
    }
}
