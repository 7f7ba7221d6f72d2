/*
 * Wraps ZXing's PlanarYUVLuminanceSource so a camera preview frame can go to a barcode reader as a
 * LuminanceSource. getRow and getMatrix both hand over to the wrapped source.
 */
package lib.image.source;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * A camera preview frame (NV21, or any YUV layout whose luminance plane comes first) as the
 * barcode reader's luminance source, cropped to a rectangle and mirrored when reverse is set.
 * ZXing's planar YUV source reads the pixels.
 */
public class YuvImageSource extends LuminanceSource {
    private final PlanarYUVLuminanceSource source;

    public YuvImageSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height,
                          boolean reverseHorizontal) {
        // The superclass gets the crop's width and height, not the frame's. The crop at left and
        // top must fit inside dataWidth by dataHeight, or the ZXing constructor below throws
        // IllegalArgumentException.
        super(width, height);
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height,
                reverseHorizontal);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
