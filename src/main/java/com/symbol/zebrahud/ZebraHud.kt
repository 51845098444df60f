package com.symbol.zebrahud

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import androidx.annotation.LayoutRes

/**
 * The app's side of the Zebra head-up display, following an activity's lifecycle: the HUD is
 * connected from [onStart] until [onStop] lets it go, and its events reach the listener given in
 * [onResume] until [onPause].
 */
class ZebraHud {

    interface EventListener {
        /** The HUD was connected (true) or lost (false). */
        fun onConnected(connected: Boolean?)

        /** A picture of the HUD's camera, while capture runs. */
        fun onCameraImage(bitmap: Bitmap)

        /** The HUD now shows this JPEG. */
        fun onImageUpdated(bytes: ByteArray)
    }

    @Volatile
    private var hud: Hud? = null

    @Volatile
    private var eventListener: EventListener? = null

    private val hudEvents = object : EventListener {
        override fun onConnected(connected: Boolean?) {
            eventListener?.onConnected(connected)
        }

        override fun onCameraImage(bitmap: Bitmap) {
            eventListener?.onCameraImage(bitmap)
        }

        override fun onImageUpdated(bytes: ByteArray) {
            eventListener?.onImageUpdated(bytes)
        }
    }

    fun isConnected(): Boolean = hud?.isConnected == true

    /** Connects the HUD for this activity, letting go of another activity's connection. */
    fun onStart(activity: Activity) {
        if (hud?.activity === activity) {
            return
        }
        hud?.disconnect()
        hud = Hud(activity, hudEvents).also { it.connect() }
    }

    fun onResume(activity: Activity, listener: EventListener) {
        eventListener = listener
    }

    fun onPause(activity: Activity) {
        eventListener = null
    }

    /**
     * @param keepConnection keep the HUD connected while the activity is stopped but not gone
     */
    fun onStop(activity: Activity, keepConnection: Boolean) {
        val current = hud
        if (!keepConnection && current?.activity === activity) {
            current.disconnect()
            hud = null
        }
    }

    fun clearDisplay() {
        hud?.clearHudDisplay()
    }

    /** A view for the HUD's display, or null before [onStart]. */
    fun createHudView(@LayoutRes layoutId: Int): View? = hud?.createHudView(layoutId)

    fun showHudView(view: View) {
        hud?.sendHudView(view)
    }

    /** Shows a header and a message in large text. */
    fun showMessage(title: String, message: String) {
        hud?.let { hudScreenMessage(it, title, message) }
    }

    fun startCameraCapture() {
        hud?.startCameraCapture()
    }

    fun stopCameraCapture() {
        hud?.stopCameraCapture()
    }
}
