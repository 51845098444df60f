package com.symbol.zebrahud

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import com.google.gson.Gson
import com.quavirix.hudservice.DisplayInfo
import com.quavirix.hudservice.HUD_CommandBYTE
import timber.log.Timber

/**
 * Brand names kept as a mutable list visible only inside this module, so code in the module can
 * still add to it.
 */
internal val ALLOWED_BRANDS = arrayListOf("Zebra", "Symbol")

/**
 * Log tag shared by the package; as a const it is inlined at every use.
 */
const val TAG = "ZebraHud"

/** Name of the HUD app to connect to. */
const val SIX15_INTENT_SERVICE = "com.quavirix.hudservice.SERVICE"

/**
 * Notifies us we have access to the HUD
 */
const val SIX15_ACTION_USB_CONNECTED = "com.quavirix.usbservice.USB_CONNECTED"

/**
 * Notifies us we have lost access to the HUD, probably because it was
 * un-plugged.
 */
const val SIX15_ACTION_USB_DISCONNECTED =
    "com.quavirix.usbservice.USB_DISCONNECTED"

/**
 * Notifies us we did not have permission to access the HUD.
 */
const val SIX15_ACTION_USB_PERMISSION_NOT_GRANTED =
    "com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED"

/** Instructs 615 HUD to use 25% of maximum brightness */
const val HUD_BRIGHTNESS_25 = 0
/** Instructs 615 HUD to use 50% of maximum brightness */
const val HUD_BRIGHTNESS_50 = 1
/** Instructs 615 HUD to use 75% of maximum brightness */
const val HUD_BRIGHTNESS_75 = 2
/** Instructs 615 HUD to use 100% of maximum brightness */
const val HUD_BRIGHTNESS_100 = 3
/** Invalid brightness used to flag an error. */
const val HUD_BRIGHTNESS_INVALID = -1

/** Bundle key of the bytes of a message to or from the HUD service (an image). */
private const val KEY_DATA = "data"

/** Bundle key of the JSON of a message from the HUD service (the display info). */
private const val KEY_JSON = "json"

/**
 * Connection of one activity to the HUD service app ([SIX15_INTENT_SERVICE]), which drives the
 * head-up display over USB. Commands go to the service as [Message]s whose `what` is a
 * [HUD_CommandBYTE] value; the service answers [HUD_CommandBYTE.HC_DISP_INFO] with the display's
 * [DisplayInfo] as JSON, and while the camera runs it sends each picture as
 * [HUD_CommandBYTE.HC_IMAGE]. The HUD counts as connected once its display info has arrived, until
 * the service goes away or the USB service reports the HUD unplugged. Screens are drawn as views
 * on [HudVirtualDisplay], sized like the display, and sent as JPEG.
 */
class Hud(val activity: Activity, private val listener: ZebraHud.EventListener) {
    @Volatile
    private var service: Messenger? = null
    private var bound = false

    @Volatile
    var isConnected = false
        private set

    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        onReply(message)
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = Messenger(binder)
            send(HUD_CommandBYTE.HC_DISP_INFO)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            setConnected(false)
        }
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SIX15_ACTION_USB_CONNECTED) {
                send(HUD_CommandBYTE.HC_DISP_INFO)
            } else {
                Timber.tag(TAG).w("HUD lost: %s", intent.action)
                setConnected(false)
            }
        }
    }

    /**
     * Binds to the HUD service app; false when it is not installed.
     */
    fun connect(): Boolean {
        val intent = Intent(SIX15_INTENT_SERVICE)
        val info = activity.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
        if (info == null) {
            Timber.tag(TAG).w("no HUD service app")
            return false
        }
        intent.component = ComponentName(info.packageName, info.name)
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (bound) {
            val filter = IntentFilter().apply {
                addAction(SIX15_ACTION_USB_CONNECTED)
                addAction(SIX15_ACTION_USB_DISCONNECTED)
                addAction(SIX15_ACTION_USB_PERMISSION_NOT_GRANTED)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                activity.registerReceiver(usbReceiver, filter)
            }
        }
        return bound
    }

    fun disconnect() {
        if (bound) {
            activity.unregisterReceiver(usbReceiver)
            activity.unbindService(connection)
            bound = false
        }
        service = null
        setConnected(false)
    }

    /** Inflates the layout for the HUD's display. */
    fun createHudView(@LayoutRes layoutId: Int): View {
        return LayoutInflater.from(HudVirtualDisplay.getDisplayContext(activity))
            .inflate(layoutId, null)
    }

    /**
     * Draws the view at the display's size and shows it on the HUD.
     *
     * @return the JPEG sent
     */
    fun sendHudView(view: View): ByteArray {
        val jpeg = HudVirtualDisplay.createJpegFromView(view)
        send(HUD_CommandBYTE.HC_JPEG, jpeg)
        listener.onImageUpdated(jpeg)
        return jpeg
    }

    /**
     * The see-through display does not light black, so an empty (black) screen shows nothing.
     */
    fun clearHudDisplay() {
        sendHudView(View(HudVirtualDisplay.getDisplayContext(activity)))
    }

    fun startCameraCapture() = send(HUD_CommandBYTE.HC_CAM_START)

    fun stopCameraCapture() = send(HUD_CommandBYTE.HC_CAM_STOP)

    private fun send(command: HUD_CommandBYTE, data: ByteArray? = null) {
        val target = service ?: return
        val message = Message.obtain(null, command.value().toInt())
        message.replyTo = replies
        if (data != null) {
            message.data = Bundle().apply { putByteArray(KEY_DATA, data) }
        }
        try {
            target.send(message)
        } catch (e: RemoteException) {
            Timber.tag(TAG).e(e, "HUD service gone")
        }
    }

    private fun onReply(message: Message) {
        when (HUD_CommandBYTE.forValue(message.what.toByte())) {
            HUD_CommandBYTE.HC_DISP_INFO -> {
                val info = Gson().fromJson(message.data.getString(KEY_JSON), DisplayInfo::class.java)
                HudVirtualDisplay.notifyHudConnection(activity, info.displayWidth, info.displayHeight)
                setConnected(true)
            }
            HUD_CommandBYTE.HC_IMAGE -> {
                val jpeg = message.data.getByteArray(KEY_DATA) ?: return
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { listener.onCameraImage(it) }
            }
            else -> Timber.tag(TAG).w("HUD service sent %s", message.what)
        }
    }

    private fun setConnected(connected: Boolean) {
        if (isConnected != connected) {
            isConnected = connected
            listener.onConnected(connected)
        }
    }
}
