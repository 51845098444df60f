/*
 * Static helpers that report whether single Android runtime permissions are held and read
 * permission-request results. The check methods compare the platform's answer with
 * PERMISSION_GRANTED. The two result methods take the grantResults array, and
 * getGrantedPermissions also takes its matching permissions array, pairing them by index.
 */
package com.renvevex.lime.hlsdk.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
  public static boolean checkCameraPermission(Context context) {
    return (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean checkMicrophonePermission(Context context){
    return (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean checkReadContactsPermission(Context context){
    return (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Both must be granted; the microphone is not checked at all once the camera check returns
   * false.
   */
  public static boolean checkCameraMicrophonePermissions(Context context) {
    return (checkCameraPermission(context) && checkMicrophonePermission(context));
  }

  public static boolean checkStoragePermissions(Context context) {
    return (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Returns false for an empty array as well as for any denial, so {GRANTED, DENIED} gives false
   * and only an all-granted, non-empty array gives true.
   */
  public static boolean verifyPermissions(int[] grantResults) {
    if (grantResults.length < 1) {
      return false;
    }

    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Never returns null; an empty grantResults array yields an empty list.
   */
  public static List<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
    List<String> grantedPermissions = new ArrayList<>();

    if (grantResults.length < 1) {
      return grantedPermissions;
    }

    for (int i=0;i<grantResults.length;i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        try {
          // Index i may run past the end of a shorter permissions array, so the exception is
          // caught and that entry skipped: permissions {CAMERA} with results {GRANTED, GRANTED}
          // returns [CAMERA] and prints one stack trace.
          grantedPermissions.add(permissions[i]);
        } catch (IndexOutOfBoundsException e) {
          e.printStackTrace();
        }
      }
    }

    return grantedPermissions;
  }
}
