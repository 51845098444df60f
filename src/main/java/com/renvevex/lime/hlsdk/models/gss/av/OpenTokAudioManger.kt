/*
 * Routes call audio and tracks phone calls while a GSS video session runs. A headset broadcast
 * receiver sets the OpenTok audio device's output mode whenever a headset is plugged or unplugged.
 * A phone state listener publishes whether a call is ringing or active through a LiveData, and
 * mutes the stream's audio during such calls. Each listener has its own register and unregister
 * pair, guarded by a flag, so repeated calls are ignored.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.lifecycle.MutableLiveData

import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseAudioDevice

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.VideoStreamService

import timber.log.Timber

/**
 *  This class handles audio routing when an ongoing GSS session is present
 *  It utilizes a broadcast receiver and a phone state listener to
 *      1) listen for headphones
 *      2) route audio to the speakerphone
 *      3) mute the audio when a phone call rings or is active
 */
class OpenTokAudioManger(
        val context: Context,
        val videoStreamService: VideoStreamService
) {
    /**
     * These flags make registering and unregistering idempotent; unregistering a receiver that was
     * never registered would otherwise throw.
     */
    private var isHeadsetReceiverRegistered: Boolean = false
    private var isPhoneStateListenerRegistered: Boolean = false
    private val headsetBroadcastReceiver: BroadcastReceiver
    private val phoneStateListener: PhoneStateListener
    /**
     * True while a call rings or is off-hook. postValue hands the value to main-thread observers
     * asynchronously.
     */
    val isPhoneCallActiveLiveData = MutableLiveData<Boolean>()
    /**
     * Taken from the HLGssVideoManager singleton's context, not from the constructor's context.
     */
    var telephonyManager: TelephonyManager

    init {
        val hlGssVideoManager = HLGssVideoManager.getInstance()
        // If the singleton's context is null, the cast to the non-null TelephonyManager throws, so
        // that context must be set before this class is built.
        telephonyManager =
            hlGssVideoManager.context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        headsetBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(
                    context: Context,
                    intent: Intent
            ) {
                Timber.d("headsetBroadcastReceiver.onReceive()")
                // This literal is the same action string as Intent.ACTION_HEADSET_PLUG, which is
                // used for the filter in registerHeadsetReceiver.
                if (intent.action != null && intent.action == "android.intent.action.HEADSET_PLUG") {
                    // The "state" extra is 1 when plugged in; any other value, including the
                    // default 0 for a missing extra, takes the disconnected branch.
                    when (intent.getIntExtra(HEADSET_PLUG_STATE_KEY, 0)) {
                        1 -> {
                            Timber.d("headsetBroadcastReceiver.onReceive():  Headphones connected")
                            // Both branches select SpeakerPhone, so the output mode is the same
                            // whether the headset is plugged or unplugged.
                            AudioDeviceManager.getAudioDevice().outputMode =
                                BaseAudioDevice.OutputMode.SpeakerPhone
                        }
                        else -> {
                            Timber.d("headsetBroadcastReceiver.onReceive():  Headphones disconnected")
                            AudioDeviceManager.getAudioDevice().outputMode =
                                BaseAudioDevice.OutputMode.SpeakerPhone
                        }
                    }
                }
            }
        }

        phoneStateListener = object : PhoneStateListener() {

            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                Timber.d("PhoneStateListener.onCallStateChanged()")
                super.onCallStateChanged(state, incomingNumber)
                // The state is read from telephonyManager.callState rather than from the state
                // argument.
                when (telephonyManager.callState) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        isPhoneCallActiveLiveData.postValue(false)
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE")
                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                        isPhoneCallActiveLiveData.postValue(true)
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING")
                        // Ringing and off-hook both mute the stream. The idle branch only posts
                        // false; nothing here unmutes.
                        videoStreamService.muteAudio()
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        isPhoneCallActiveLiveData.postValue(true)
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK")
                        videoStreamService.muteAudio()
                    }
                    else -> {
                        isPhoneCallActiveLiveData.postValue(false)
                        Timber.d("PhoneStateListener.onCallStateChanged() default")
                    }
                }
            }
        }
    }

    fun registerPhoneStateListener() {
        Timber.d("registerPhoneStateListener() called")
        if (isPhoneStateListenerRegistered) {
            return
        }
        // Resets the flag before listening, so observers start from a no-call state.
        isPhoneCallActiveLiveData.postValue(false)
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        isPhoneStateListenerRegistered = true
    }

    fun unRegisterPhoneStateListener() {
        Timber.d("unRegisterPhoneStateListener() called")
        if (!isPhoneStateListenerRegistered) {
            return
        }
        // LISTEN_NONE stops all callbacks to this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        isPhoneStateListenerRegistered = false
    }

    fun registerHeadsetReceiver() {
        Timber.d(
                "registerHeadsetReceiver() called ... isHeadsetReceiverRegistered = %s",
                isHeadsetReceiverRegistered
        )
        if (isHeadsetReceiverRegistered) {
            return
        }
        // Registered on the constructor's context; unregisterHeadsetReceiver must use the same
        // context.
        context.registerReceiver(
                headsetBroadcastReceiver,
                IntentFilter(Intent.ACTION_HEADSET_PLUG)
        )
        isHeadsetReceiverRegistered = true
    }

    fun unregisterHeadsetReceiver() {
        Timber.d(
                "unregisterHeadsetReceiver() called .. isHeadsetReceiverRegistered = %s",
                isHeadsetReceiverRegistered
        )
        if (!isHeadsetReceiverRegistered) {
            return
        }
        context.unregisterReceiver(headsetBroadcastReceiver)
        isHeadsetReceiverRegistered = false
    }

    companion object {
        private const val HEADSET_PLUG_STATE_KEY = "state"
    }


}
