/*
 * Keeps one off-screen virtual display sized to the HUD, whose frames go to an ImageReader, and
 * renders views at that size into JPEG bytes. getDisplayContext creates a 640x400 display on first
 * use and returns a context bound to it. notifyHudConnection rebuilds the display when the HUD
 * reports other dimensions. createJpegFromView reads the current display size, lays the view out
 * to fill it, draws it to an RGB_565 bitmap and compresses it.
 */
package com.symbol.zebrahud

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.util.DisplayMetrics
import android.view.View
import java.io.ByteArrayOutputStream

object HudVirtualDisplay {
    private const val TAG = "ZebraHud"
    private const val NAME = "HudVirtualDisplay"

    private const val DEFAULT_HEIGHT = 400
    private const val DEFAULT_WIDTH = 640
    private const val DEFAULT_IMAGE_FORMAT = ImageFormat.RGB_565
    private val DEFAULT_BITMAP_FORMAT = Bitmap.Config.RGB_565

    /**
     * Both are replaced together by recreateVirtualDisplay, and the reader's surface is what the
     * display renders into.
     */
    private lateinit var imageReader: ImageReader
    private lateinit var virtualDisplay: VirtualDisplay

    fun getDisplayContext(activity: Activity): Context {
        if (!this::virtualDisplay.isInitialized) {
            this.recreateVirtualDisplay(activity, DEFAULT_WIDTH, DEFAULT_HEIGHT)
        }

        return activity.createDisplayContext(this.virtualDisplay.display)
    }

    fun createJpegFromView(view: View): ByteArray {

        val size = Point()
        // Reading virtualDisplay here throws if neither getDisplayContext nor notifyHudConnection
        // has created it yet.
        val display = this.virtualDisplay.display
        display.getSize(size)

        // EXACTLY specs force the view to the display's full size, for example 640x400 by default,
        // whatever its own layout params request.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY)
        )

        view.layout(0, 0, size.x, size.y)

        val bitmap = Bitmap.createBitmap(size.x, size.y, DEFAULT_BITMAP_FORMAT)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return byteArrayFromBitmap(bitmap)
    }

    /**
     * Notify when the HUD sends its specifications (size, format, ...).
     */
    fun notifyHudConnection(activity: Activity, width: Int, height: Int) : Boolean {
        // Non-positive sizes are rejected and leave the current display untouched.
        if (width <= 0 || height <= 0) {
            return false
        }

        if (this::virtualDisplay.isInitialized) {
            val size = Point()
            virtualDisplay.display.getSize(size)

            // A matching size means no rebuild, so the caller gets false.
            if (size.x == width && size.y == height) {
                return false
            }
        }

        // The virtualDisplay doesn't exist yet OR The size does not match the HUD -> recreate it
        this.recreateVirtualDisplay(activity, width, height)
        return true
    }

    private fun recreateVirtualDisplay(activity: Activity, width: Int, height: Int) {
        // Stop the previous one
        if (this::virtualDisplay.isInitialized) {
            // The old display is released first because it still renders into the old reader's
            // surface, which is closed next.
            this.virtualDisplay.release()
        }

        // Stop the last ImageReader
        if (this::imageReader.isInitialized) {
            imageReader.surface.release()
            imageReader.close()
        }

        // Create and store the ImageReader/VirtualDisplay
        this.imageReader =
            ImageReader.newInstance(width, height, DEFAULT_IMAGE_FORMAT, /* maxImages */ 1)

        val displayManager =
            activity.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        this.virtualDisplay = displayManager.createVirtualDisplay(
            NAME,
            width,
            height,
            DisplayMetrics.DENSITY_DEFAULT,
            this.imageReader.surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
        )
    }

    private fun byteArrayFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting, trading larger output for detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val array = stream.toByteArray()

        return array
    }
}
