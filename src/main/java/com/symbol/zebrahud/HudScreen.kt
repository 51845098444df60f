/*
 * Builds HUD screens as Android views and sends them through Hud, returning the JPEG bytes that
 * were sent. The fixed templates inflate a layout, fill its text or image view and call
 * sendHudView, while a null input blanks the display and returns null instead. hudDrawJim
 * assembles a screen at run time from a parsed model: it adds percentage guidelines to a
 * ConstraintLayout, then places each text or image widget between four of those guidelines, chosen
 * by index, falling back to the parent edges. Colors come from strings, with a black or white
 * resource default whenever a string does not parse.
 */
package com.symbol.zebrahud

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.symbol.zebrahudservice.R
import java.io.File

/**
 * Common entry point to send HUD commands.
 *
 * Inflates the given layout into a HUD view and sends it to the HUD.
 */
fun hudScreenStatic(hud: Hud, @LayoutRes layoutId: Int): ByteArray {
    val layout = hud.createHudView(layoutId)
    // The returned bytes are the same JPEG that went to the HUD service and to the listener's
    // image callback.
    var bytes: ByteArray = hud.sendHudView(layout)
    return bytes
}

/**
 * HUD screen template shown when the app is interrupted.
 */
fun hudScreenAppInterrupted(hud: Hud): ByteArray {
    return hudScreenStatic(hud, R.layout.hud_app_interrupted)
}

/**
 * HUD screen template for displaying large format text.
 */
fun hudScreenMessage(hud: Hud, header: String?, message: String?) : ByteArray? {
    // The display is cleared only when both header and message are null; blank but non-null
    // strings skip the clear and send the layout with whatever text it declares.
    header ?: message ?: run {
        // Instruct the HUD to stop displaying anything.
        hud.clearHudDisplay()
        return null
    }
    val layout = hud.createHudView(R.layout.hud_message)
    layout?.let { view ->
        if (!header.isNullOrBlank()) {
            val layout_header: TextView? = view.findViewById(R.id.header_text)
            layout_header?.setText(header)
        }
        if (!message.isNullOrBlank()) {
            val layout_message: TextView? = view.findViewById(R.id.message_text)
            layout_message?.setText(message)
        }

        return hud.sendHudView(layout)
    }
    return null
}

/**
 * HUD screen template for displaying an image.
 *
 * @param bitmap Image to display on the HUD
 */
fun hudScreenImage(hud: Hud, bitmap: Bitmap?): ByteArray? {
    // A null bitmap blanks the HUD, since the see-through display shows black as nothing, and null
    // reports that no image was sent.
    bitmap ?: run {
        // Instruct the HUD to stop displaying anything.
        hud.clearHudDisplay()
        return null
    }

    val layout = hud.createHudView(R.layout.hud_image)
    layout?.let { view ->
        val layout_image: ImageView? = view.findViewById(R.id.image)
        layout_image?.setImageBitmap(bitmap)
        return hud.sendHudView(layout)
    }
    return null
}

/**
 * HUD screen template for displaying by jim - json in model.
 *
 * @param jim Json string for create
 * @param directoryImages Directory for load image
 * @param imageFilename Image file for load
 * @param jimBase Basic drawing model
 * @return Data sent to the HUD, or null if nothing was sent
 */
fun hudDrawJim(
    activity: Activity, hud: Hud, jim: String?, directoryImages: String?,
    imageFilename: String?, jimBase: String?
): ByteArray? {
    // Create jim model
    var screenData: ScreenData? = null
    // The base model is parsed first and then handed to the parse of jim as its second argument;
    // when both strings are blank, screenData stays null.
    if (!jimBase.isNullOrBlank()) {
        screenData = createScreenData(jimBase, null)
    }
    if (!jim.isNullOrBlank()) {
        screenData = createScreenData(jim, screenData)
    }

    // hud draw
    val layout = hud.createHudView(R.layout.hud_jim)
    var bytes: ByteArray? = null
    layout?.let { view ->
        val constraintLayout: ConstraintLayout = view.findViewById(R.id.constraint)

        // Global set frame in view
        val globalFrameColor = screenData?.frameColor
        // A frame color applies only with showFrame true and a non-blank color; showFrame false
        // removes the layout's padding, and a null model leaves the layout as inflated.
        if (screenData?.showFrame == true && !globalFrameColor.isNullOrBlank()) {
            constraintLayout.setBackgroundColor(
                parseColor(activity, globalFrameColor, android.R.color.black)
            )
        } else {
            if (screenData?.showFrame == false) {
                constraintLayout.setPadding(0, 0, 0, 0)
            }
        }

        var imageLoaded = false
        // Global full image
        val pathForImage = if (!directoryImages.isNullOrBlank()) {
            directoryImages
        } else {
            FileUtil.getHomeDirectory(activity)
        }
        val directory = File(pathForImage).absolutePath.ifBlank { "." }
        if (!imageFilename.isNullOrBlank()) {
            val imageViewGlobal = ImageView(activity)
            imageViewGlobal.id = View.generateViewId()
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0f
            )
            imageViewGlobal.layoutParams = layoutParams
            imageViewGlobal.scaleType = ImageView.ScaleType.FIT_CENTER
            val isOk = FileUtil.loadImageToView(imageViewGlobal, "$directory/$imageFilename")
            // The full-screen image is added before any guideline or widget, so every widget added
            // later is drawn over it.
            if (isOk) {
                constraintLayout.addView(imageViewGlobal)
                imageLoaded = true
            }
        }

        // Without a model only the global image can be shown: nothing is sent and null is returned
        // unless that image loaded.
        if (screenData == null) {
            if (imageLoaded) {
                bytes = hud.sendHudView(layout)
            }
            return bytes
        }

        // Create guidelines
        val idGuidelines = ArrayList<Int>()
        // Guideline ids are stored in model order, so a widget's guide index is a position in this
        // list.
        for (dataGuideline in screenData.listGuidelines) {
            val (_, isVertical, percent) = dataGuideline
            // A vertical guideline has zero width and full height and sits at guidePercent of the
            // parent width; for example 0.25 places it a quarter of the way from the left edge.
            val layoutParams = ConstraintLayout.LayoutParams(
                if (isVertical) 0 else ConstraintLayout.LayoutParams.MATCH_PARENT,
                if (isVertical) ConstraintLayout.LayoutParams.MATCH_PARENT else 0
            )
            layoutParams.orientation =
                if (isVertical) ConstraintLayout.LayoutParams.VERTICAL
                else ConstraintLayout.LayoutParams.HORIZONTAL
            layoutParams.guidePercent = percent
            val guideline = Guideline(activity)
            guideline.id = View.generateViewId()
            guideline.layoutParams = layoutParams
            constraintLayout.addView(guideline)
            idGuidelines.add(guideline.id)
        }

        // Create widgets
        var parsedWidget: ScreenData.WidgetParsed
        for (dataWidget in screenData.listWidgets) {
            parsedWidget = dataWidget
            val (widget, indexLeftGuide, indexRightGuide, indexTopGuide, indexBottomGuide) = parsedWidget
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            )
            // Each edge binds to a guideline, or to the parent when the index is -1 or past the
            // list, so a widget whose four indexes are all -1 fills the whole layout.
            layoutParams.leftToLeft =
                getGuidelineViewID(indexLeftGuide, idGuidelines)
            layoutParams.rightToRight =
                getGuidelineViewID(indexRightGuide, idGuidelines)
            layoutParams.topToTop =
                getGuidelineViewID(indexTopGuide, idGuidelines)
            layoutParams.bottomToBottom =
                getGuidelineViewID(indexBottomGuide, idGuidelines)

            // Only TEXT and IMAGE widgets produce a view; any other type is skipped and never
            // added.
            val textView = if (widget.type == WidgetType.TEXT) AppCompatTextView(activity)
            else null
            val imageView = if (widget.type == WidgetType.IMAGE) ImageView(activity)
            else null
            val typeView: View? = textView ?: imageView
            if (typeView != null) {
                typeView.id = View.generateViewId()
                typeView.layoutParams = layoutParams
                if (widget.colorBack.isNotBlank()) {
                    typeView.setBackgroundColor(
                        parseColor(activity, widget.colorBack, android.R.color.black)
                    )
                }

                if (textView != null) {
                    // Uniform auto-size scales the text to fit the bounds that the four
                    // constraints give the widget.
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(
                        textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                    )
                    // The horizontal and vertical gravity bits do not overlap, so adding
                    // CENTER_VERTICAL combines them like a bitwise or; a LEFT widget becomes START
                    // and vertically centered.
                    textView.gravity = when (widget.gravity) {
                        GravityType.LEFT -> Gravity.START
                        GravityType.RIGHT -> Gravity.END
                        else -> Gravity.CENTER_HORIZONTAL
                    }.plus(Gravity.CENTER_VERTICAL)
                    textView.text = widget.data
                    if (widget.bold) {
                        textView.typeface = Typeface.DEFAULT_BOLD
                    }
                    textView.setTextColor(
                        parseColor(activity, widget.color, android.R.color.white)
                    )

                    // A value of zero or less leaves the line count to the view and the auto-size.
                    if (widget.lines > 0) textView.setLines(widget.lines)
                }

                if (imageView != null) {
                    // Image file name by extension, otherwise base64 image data
                    if (listOf(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".heic",
                            ".heif").find { widget.data.endsWith(it) } != null) {
                        FileUtil.loadImageToView(imageView, "$directory/" + widget.data)
                    } else {
                        try {
                            // Base64.decode throws on malformed input, which is caught below;
                            // bytes that decode but are no image give a null bitmap, leaving the
                            // view empty.
                            val decodedByteArray = Base64.decode(widget.data, Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeByteArray(
                                decodedByteArray, 0, decodedByteArray.size)
                            imageView.setImageBitmap(bitmap)
                        } catch (e: Exception) {
                            // Error decode base64.
                            e.printStackTrace()
                        }
                    }
                    // MULTIPLY with the white default leaves the image unchanged, while a set
                    // color tints it; "#FF0000", for example, keeps only the red channel.
                    imageView.setColorFilter(
                        parseColor(activity, widget.color, android.R.color.white),
                        PorterDuff.Mode.MULTIPLY)
                    // Any scale not listed, including a missing one, falls back to FIT_CENTER.
                    imageView.scaleType = when (widget.imageScale) {
                        ImageScale.FIT_XY -> ImageView.ScaleType.FIT_XY
                        ImageScale.FIT_START -> ImageView.ScaleType.FIT_START
                        ImageScale.FIT_END -> ImageView.ScaleType.FIT_END
                        ImageScale.MATRIX -> ImageView.ScaleType.MATRIX
                        ImageScale.CENTER -> ImageView.ScaleType.CENTER
                        ImageScale.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
                        ImageScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
                        else -> ImageView.ScaleType.FIT_CENTER
                    }
                }

                constraintLayout.addView(typeView)
            }
        }

        // The layout is sent once, after every guideline and widget has been added.
        bytes = hud.sendHudView(layout)
    }
    return bytes
}

private fun getGuidelineViewID(indexGuideline: Int, idGuidelines: List<Int>): Int {
    // With two guidelines, index 1 gives the second id, while -1 or 2 give PARENT_ID.
    return if (-1 != indexGuideline && indexGuideline < idGuidelines.size) {
        idGuidelines[indexGuideline]
    } else {
        ConstraintLayout.LayoutParams.PARENT_ID
    }
}

private fun parseColor(
    activity: Activity, color: String,
    @ColorRes defaultResourceId: Int
): Int {
    // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a known color name and throws
    // on anything else, in which case the default resource color is returned.
    return try {
        Color.parseColor(color)
    } catch (e : Exception) {
        ContextCompat.getColor(activity, defaultResourceId)
    }
}
