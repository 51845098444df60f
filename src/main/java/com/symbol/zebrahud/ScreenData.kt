package com.symbol.zebrahud

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * A HUD screen model ("jim"), read from JSON by [createScreenData]: an optional coloured frame,
 * guidelines placed at a fraction of the screen, and widgets whose edges hold to guidelines.
 */
data class ScreenData(
    /** Null when the model does not say, which keeps the layout's own margin. */
    val showFrame: Boolean?,
    val frameColor: String?,
    val listGuidelines: List<GuidelineParsed>,
    val listWidgets: List<WidgetParsed>
) {
    /** A vertical or horizontal line at [percent] (0 to 1) of the screen's width or height. */
    data class GuidelineParsed(val name: String, val isVertical: Boolean, val percent: Float)

    data class Widget(
        val type: WidgetType,
        /** The text, or an image file name (by its extension) or base64 image data. */
        val data: String,
        /** Text colour, or the colour an image is multiplied with. */
        val color: String,
        val colorBack: String,
        val gravity: GravityType,
        val bold: Boolean,
        /** Lines of text; 0 leaves the height to the text's size. */
        val lines: Int,
        val imageScale: ImageScale
    )

    /** A widget and the guidelines (indexes into [listGuidelines], -1 for the screen's edge) of its edges. */
    data class WidgetParsed(
        val widget: Widget,
        val indexLeftGuide: Int,
        val indexRightGuide: Int,
        val indexTopGuide: Int,
        val indexBottomGuide: Int
    )
}

/**
 * Reads a screen model on top of [base]: its frame settings replace the base's where given, and
 * its guidelines and widgets follow the base's (so widget indexes count the base's guidelines
 * first). Widgets of an unknown type are left out. Example:
 * `{"showFrame": true, "frameColor": "#FF0000", "guidelines": [{"name": "middle", "vertical": true,
 * "percent": 0.5}], "widgets": [{"type": "TEXT", "data": "Hello", "color": "#FFFFFF", "right": 0}]}`
 * (a widget may also give "colorBack", "gravity", "bold", "lines", "imageScale", "left", "top" and
 * "bottom").
 *
 * @return the model, or [base] when the JSON cannot be read
 */
fun createScreenData(json: String, base: ScreenData?): ScreenData? {
    val root = try {
        JSONObject(json)
    } catch (e: JSONException) {
        Timber.tag(TAG).e(e, "unreadable HUD screen model")
        return base
    }
    val guidelines = objects(root.optJSONArray("guidelines")).map {
        ScreenData.GuidelineParsed(
            it.optString("name"), it.optBoolean("vertical"), it.optDouble("percent", 0.0).toFloat()
        )
    }
    val widgets = objects(root.optJSONArray("widgets")).mapNotNull { item ->
        val type = enumOrNull<WidgetType>(item.optString("type")) ?: return@mapNotNull null
        val widget = ScreenData.Widget(
            type,
            item.optString("data"),
            item.optString("color"),
            item.optString("colorBack"),
            enumOrNull<GravityType>(item.optString("gravity")) ?: GravityType.CENTER,
            item.optBoolean("bold"),
            item.optInt("lines", 0),
            enumOrNull<ImageScale>(item.optString("imageScale")) ?: ImageScale.FIT_CENTER
        )
        ScreenData.WidgetParsed(
            widget, item.optInt("left", -1), item.optInt("right", -1),
            item.optInt("top", -1), item.optInt("bottom", -1)
        )
    }
    return ScreenData(
        if (root.has("showFrame")) root.optBoolean("showFrame") else base?.showFrame,
        if (root.has("frameColor")) root.optString("frameColor") else base?.frameColor,
        base?.listGuidelines.orEmpty() + guidelines,
        base?.listWidgets.orEmpty() + widgets
    )
}

private fun objects(array: JSONArray?): List<JSONObject> {
    array ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

private inline fun <reified T : Enum<T>> enumOrNull(name: String): T? {
    return enumValues<T>().firstOrNull { it.name.equals(name, ignoreCase = true) }
}
