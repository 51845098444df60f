package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's YUV to JPEG encoder (installed by robolectric.properties), which Robolectric's
 * legacy graphics leave out: an NV21 image's area is turned into RGB (BT.601) and compressed as a
 * JPEG at the quality asked. Other formats are refused, as the app only hands it NV21.
 */
@Implements(YuvImage.class)
public class DeviceYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect area, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = image.getYuvData();
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = new int[area.width() * area.height()];
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int vu = width * height + y / 2 * width + x / 2 * 2;
                int c = 298 * ((yuv[y * width + x] & 0xFF) - 16) + 128, v = (yuv[vu] & 0xFF) - 128, u = (yuv[vu + 1] & 0xFF) - 128;
                int r = clamp(c + 409 * v >> 8), g = clamp(c - 100 * u - 208 * v >> 8), b = clamp(c + 516 * u >> 8);
                argb[(y - area.top) * area.width() + x - area.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap picture = Bitmap.createBitmap(argb, area.width(), area.height(), Bitmap.Config.ARGB_8888);
        return picture.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
