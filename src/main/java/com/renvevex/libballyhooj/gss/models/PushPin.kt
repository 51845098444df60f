/*
 * Ownable model holding an optional color, an optional position and a float z-index that starts at
 * zero.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class PushPin : Ownable() {
    var color: String? = null
    var position: PointF? = null
    var zIndex: Float = 0.toFloat()
}
