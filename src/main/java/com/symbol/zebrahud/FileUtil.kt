package com.symbol.zebrahud

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.ImageView

object FileUtil {
    /** Where the images of HUD screens are looked for: the app's external files, else its own. */
    fun getHomeDirectory(activity: Activity): String {
        return (activity.getExternalFilesDir(null) ?: activity.filesDir).absolutePath
    }

    /** Shows the image file in the view; false when it cannot be read as an image. */
    fun loadImageToView(imageView: ImageView, path: String): Boolean {
        val bitmap = BitmapFactory.decodeFile(path) ?: return false
        imageView.setImageBitmap(bitmap)
        return true
    }
}
