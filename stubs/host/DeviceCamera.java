package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The device's cameras (installed by robolectric.properties): Robolectric's camera, which also
 * gives the app its picture, as a device does. While a camera previews with a preview callback, it
 * hands the app a frame ten times a second by the app's clock, at the preview size the app set,
 * in NV21 (the preview format this device gives), on the looper of the thread that opened it: in
 * the next buffer that the app added when it set its callback with buffers (with none free, the
 * frame is dropped), else in a new array. It stops when the preview stops, the callback is
 * cleared or the camera is released. A picture taken stops the preview and hands the JPEG
 * callback the same picture at the picture size. The cameras see plain grey unless a test sets
 * what they see with {@link #view}.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static final long FRAME_PERIOD_MS = 100;
    private static volatile Bitmap seen;

    @RealObject
    private Camera camera;
    private Handler events = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean withBuffers;
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private final Runnable frame = this::frame;

    /** What the device's cameras see from now on; null for plain grey. */
    public static void view(Bitmap picture) {
        seen = picture;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        if (Looper.myLooper() != null) ((DeviceCamera) Shadow.extract(camera)).events = new Handler(Looper.myLooper());
        return camera;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        this.callback = callback;
        withBuffers = false;
        schedule();
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        this.callback = callback;
        withBuffers = true;
        schedule();
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        schedule();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        schedule();
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        schedule();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
                               Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.setPixels(pixels(size.width, size.height), 0, size.width, 0, 0, size.width, size.height);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
        events.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(data.toByteArray(), camera);
        });
    }

    /** The next frame is due a period from now while the camera previews to a callback. */
    private void schedule() {
        events.removeCallbacks(frame);
        if (isPreviewing() && !isReleased() && callback != null) events.postDelayed(frame, FRAME_PERIOD_MS);
    }

    private void frame() {
        Camera.PreviewCallback to = callback;
        schedule();
        Camera.Size size = getParameters().getPreviewSize();
        byte[] data = withBuffers ? buffers.poll() : new byte[size.width * size.height * 3 / 2];
        if (data == null || to == null) return;
        byte[] nv21 = nv21(size.width, size.height);
        System.arraycopy(nv21, 0, data, 0, Math.min(nv21.length, data.length));
        to.onPreviewFrame(data, camera);
    }

    /** What the cameras see, as ARGB pixels of this size. */
    private static int[] pixels(int width, int height) {
        int[] argb = new int[width * height];
        Bitmap picture = seen;
        if (picture == null) Arrays.fill(argb, Color.GRAY);
        else Bitmap.createScaledBitmap(picture, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        return argb;
    }

    private static Bitmap nv21For;
    private static int nv21Width, nv21Height;
    private static byte[] nv21;

    /** What the cameras see as an NV21 frame of this size (BT.601), made again when either changes. */
    private static synchronized byte[] nv21(int width, int height) {
        if (nv21 != null && nv21For == seen && nv21Width == width && nv21Height == height) return nv21;
        int[] argb = pixels(width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = width * height + y / 2 * width + x;
                    yuv[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        nv21For = seen;
        nv21Width = width;
        nv21Height = height;
        return nv21 = yuv;
    }
}
