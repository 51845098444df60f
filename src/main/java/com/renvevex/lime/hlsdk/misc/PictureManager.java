package com.renvevex.lime.hlsdk.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Image helpers of the SDK and the app: temporary and avatar files, decoding a picture upright
 * from its EXIF orientation, resizing for upload or avatars, JPEG and NV21 encoding, copying camera
 * YUV_420_888 images into frame buffers, and loading remote avatars into views with Picasso.
 */
public class PictureManager {
    /** Photos for the call are uploaded at most 1280x720 (720x1280 when portrait). */
    private static final int UPLOAD_LONG_SIDE = 1280;
    private static final int UPLOAD_SHORT_SIDE = 720;
    private static final int AVATAR_SIDE = 512;
    /** Pictures are decoded with a sample size that keeps their longer side near this. */
    private static final int DECODE_LONG_SIDE = 2560;

    private static PictureManager sInstance;

    private PictureManager() {
    }

    public static synchronized PictureManager getInstance() {
        if (sInstance == null) {
            sInstance = new PictureManager();
        }
        return sInstance;
    }

    // Files -------------------------------------------------------------------------------------

    /**
     * A new file name in the cache directory, for a camera app to write a photo into through the
     * FileProvider. The file itself is not created.
     */
    public File createTmpImageFile(Context context) {
        return new File(context.getCacheDir(), "tmp_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * A new file name in the cache directory for an avatar photo. The file itself is not created.
     */
    public File createImageFileForAvatar(Context context) {
        return new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Saves a screen capture as a JPEG in the app's files directory and returns its path.
     */
    public String createImageFileForScreenCapture(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getFilesDir(), "screen_capture_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("could not encode the screen capture");
            }
        }
        return file.getPath();
    }

    // Decoding and orientation -------------------------------------------------------------------

    public Bitmap getBitmapFromUri(Uri uri) throws IOException {
        return getBitmapFromUri(Foreground.get().getContext(), uri);
    }

    /**
     * Decodes the picture at a content or file Uri, sampled down by powers of two while its longer
     * side stays above 2560 pixels.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("could not decode " + uri);
        }
        return bitmap;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that makes the picture upright.
     */
    public int getRotationFromExifOrientation(ContentResolver contentResolver, Uri uri) throws IOException {
        try (InputStream in = contentResolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("could not open " + uri);
            }
            return new ExifInterface(in).getRotationDegrees();
        }
    }

    /**
     * The EXIF orientation tag value for a clockwise rotation of 0, 90, 180 or 270 degrees.
     */
    public int getExifOrientationFromRotation(int rotation) {
        switch (rotation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns the bitmap rotated clockwise, or the same bitmap for 0 degrees.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Resizing -----------------------------------------------------------------------------------

    /**
     * Scales the bitmap down to fit 1280x720 (720x1280 when portrait), keeping its aspect ratio. A
     * bitmap that already fits is returned as is.
     */
    public Bitmap resizeForUpload(Bitmap bitmap) {
        boolean landscape = bitmap.getWidth() >= bitmap.getHeight();
        return scaleToFit(bitmap,
                landscape ? UPLOAD_LONG_SIDE : UPLOAD_SHORT_SIDE,
                landscape ? UPLOAD_SHORT_SIDE : UPLOAD_LONG_SIDE);
    }

    /**
     * Decodes a JPEG and scales it as resizeForUpload(Bitmap) does.
     */
    public Bitmap resizeForUpload(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        Bitmap resized = resizeForUpload(decoded);
        if (resized != decoded) {
            decoded.recycle();
        }
        return resized;
    }

    /**
     * Scales the bitmap down to fit 512x512, keeping its aspect ratio.
     */
    public Bitmap resizeForAvatar(Bitmap bitmap) {
        return scaleToFit(bitmap, AVATAR_SIDE, AVATAR_SIDE);
    }

    // Encoding -----------------------------------------------------------------------------------

    public byte[] getJpegByteArrayFromBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Converts the bitmap to NV21 (BT.601 limited range): the Y plane, then V and U interleaved at
     * half resolution, taken from the top-left pixel of each 2x2 block.
     */
    public byte[] getNV21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        int chromaWidth = (width + 1) / 2;
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * ((height + 1) / 2)];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[j * width + i] = (byte) clamp(y);
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) clamp(v);
                    nv21[uvIndex++] = (byte) clamp(u);
                }
            }
        }
        return nv21;
    }

    // Camera images ------------------------------------------------------------------------------

    /**
     * The layout copyYUV420ImageToBuffer produces for this YUV_420_888 image: I420 when its chroma
     * planes are planar (pixel stride 1), otherwise NV21.
     */
    public Buffer.ImageEnum getYUV420ImageFormat(Image image) {
        return image.getPlanes()[1].getPixelStride() == 1 ? Buffer.ImageEnum.I420 : Buffer.ImageEnum.NV21;
    }

    /**
     * Copies a YUV_420_888 image into the buffer from its current position, without row padding:
     * the Y plane, then either the U and V planes (I420) or V and U interleaved (NV21), and returns
     * which of the two layouts was written (see getYUV420ImageFormat). The buffer needs
     * width * height * 3 / 2 bytes from its position.
     */
    public Buffer.ImageEnum copyYUV420ImageToBuffer(Image image, ByteBuffer buffer) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        Buffer.ImageEnum format = getYUV420ImageFormat(image);

        copyPlane(planes[0], width, height, buffer);
        if (format == Buffer.ImageEnum.I420) {
            copyPlane(planes[1], width / 2, height / 2, buffer);
            copyPlane(planes[2], width / 2, height / 2, buffer);
        } else {
            ByteBuffer u = planes[1].getBuffer();
            ByteBuffer v = planes[2].getBuffer();
            int rowStride = planes[1].getRowStride();
            int pixelStride = planes[1].getPixelStride();
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int index = row * rowStride + col * pixelStride;
                    buffer.put(v.get(index));
                    buffer.put(u.get(index));
                }
            }
        }
        return format;
    }

    /**
     * Rearranges an I420 frame in the buffer into NV21 in place: the Y plane stays, and the U and V
     * planes that follow it become one plane of V and U interleaved. Absolute indexes are used, so
     * the buffer's position does not matter.
     */
    public void convertI420ToNV21(ByteBuffer buffer, int width, int height) {
        int ySize = width * height;
        int chromaSize = (width / 2) * (height / 2);
        byte[] u = new byte[chromaSize];
        byte[] v = new byte[chromaSize];
        for (int i = 0; i < chromaSize; i++) {
            u[i] = buffer.get(ySize + i);
            v[i] = buffer.get(ySize + chromaSize + i);
        }
        for (int i = 0; i < chromaSize; i++) {
            buffer.put(ySize + 2 * i, v[i]);
            buffer.put(ySize + 2 * i + 1, u[i]);
        }
    }

    // Views --------------------------------------------------------------------------------------

    public void loadImageIntoView(String url, ImageView imageView) {
        loadImageIntoView(url, imageView, true);
    }

    /**
     * Loads a remote image into the view, showing the theme's default profile icon until it
     * arrives or when the url is null or empty. With useCache false the image is fetched again,
     * for the current user's avatar, which can change under the same url.
     */
    public void loadImageIntoView(String url, ImageView imageView, boolean useCache) {
        // Picasso rejects an empty path; null gives just the placeholder.
        RequestCreator request = Picasso.get().load(TextUtils.isEmpty(url) ? null : url);
        if (!useCache) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }
        withDefaultAvatar(request).into(imageView);
    }

    /**
     * Loads a local image (a device contact's photo) into the view; a null uri shows the default
     * profile icon.
     */
    public void loadImageIntoView(Uri uri, ImageView imageView) {
        withDefaultAvatar(Picasso.get().load(uri)).into(imageView);
    }

    // Helpers ------------------------------------------------------------------------------------

    private RequestCreator withDefaultAvatar(RequestCreator request) {
        int avatar = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar);
        return request.placeholder(avatar).error(avatar);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int sampleSize(int width, int height) {
        int sampleSize = 1;
        while (Math.max(width, height) / (sampleSize * 2) >= DECODE_LONG_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, ByteBuffer out) {
        ByteBuffer in = plane.getBuffer().duplicate();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            if (pixelStride == 1) {
                // Whole rows at once, leaving out the padding at the end of each row.
                in.clear();
                in.position(row * rowStride);
                in.limit(row * rowStride + width);
                out.put(in);
            } else {
                for (int col = 0; col < width; col++) {
                    out.put(in.get(row * rowStride + col * pixelStride));
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
