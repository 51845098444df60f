package com.symbol.zebrahud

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
