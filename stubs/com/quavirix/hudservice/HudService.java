/*
 * Stand-in for the HUD service app (action com.quavirix.hudservice.SERVICE) with the head-up
 * display on its USB port, always attached. It takes the Messenger commands com.symbol.zebrahud.Hud
 * sends: HC_DISP_INFO is answered with the display's DisplayInfo as JSON, HC_JPEG is the screen
 * to show (kept as the image shown), HC_CAM_START and HC_CAM_STOP start and stop the camera, which
 * then sends a plain grey 640x480 JPEG as HC_IMAGE ten times a second. Anything else is answered
 * with HC_ERROR.
 */
package com.quavirix.hudservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import timber.log.Timber;

public class HudService extends Service {
    private static final String KEY_DATA = "data";
    private static final String KEY_JSON = "json";
    private static final long CAMERA_FRAME_PERIOD_MS = 100;
    private static final int CAMERA_WIDTH = 640;
    private static final int CAMERA_HEIGHT = 480;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::handle);
    private final Messenger messenger = new Messenger(handler);
    private final DisplayInfo displayInfo = new DisplayInfo();
    private byte[] shownImage;
    private Messenger cameraClient;
    private byte[] cameraPicture;

    private final Runnable sendCameraPicture = new Runnable() {
        @Override
        public void run() {
            if (cameraClient == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putByteArray(KEY_DATA, getCameraPicture());
            reply(cameraClient, HUD_CommandBYTE.HC_IMAGE, data);
            handler.postDelayed(this, CAMERA_FRAME_PERIOD_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** The JPEG the display shows, or null before the first. */
    public byte[] getShownImage() {
        return shownImage;
    }

    private boolean handle(Message message) {
        HUD_CommandBYTE command = HUD_CommandBYTE.forValue((byte) message.what);
        if (command == HUD_CommandBYTE.HC_DISP_INFO) {
            Bundle data = new Bundle();
            data.putString(KEY_JSON, new Gson().toJson(displayInfo));
            reply(message.replyTo, HUD_CommandBYTE.HC_DISP_INFO, data);
        } else if (command == HUD_CommandBYTE.HC_JPEG) {
            shownImage = message.getData().getByteArray(KEY_DATA);
        } else if (command == HUD_CommandBYTE.HC_CAM_START) {
            cameraClient = message.replyTo;
            handler.removeCallbacks(sendCameraPicture);
            handler.post(sendCameraPicture);
        } else if (command == HUD_CommandBYTE.HC_CAM_STOP) {
            cameraClient = null;
            handler.removeCallbacks(sendCameraPicture);
        } else {
            reply(message.replyTo, HUD_CommandBYTE.HC_ERROR, new Bundle());
        }
        return true;
    }

    private byte[] getCameraPicture() {
        if (cameraPicture == null) {
            Bitmap bitmap = Bitmap.createBitmap(CAMERA_WIDTH, CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            cameraPicture = jpeg.toByteArray();
        }
        return cameraPicture;
    }

    private void reply(Messenger client, HUD_CommandBYTE command, Bundle data) {
        if (client == null) {
            return;
        }
        Message message = Message.obtain(null, command.value());
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            Timber.w(e, "HUD client gone");
            if (client == cameraClient) {
                cameraClient = null;
            }
        }
    }
}
