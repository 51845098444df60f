package com.symbol.zebrahud

/** How an image widget fits its image, after ImageView.ScaleType. */
enum class ImageScale { FIT_CENTER, FIT_XY, FIT_START, FIT_END, MATRIX, CENTER, CENTER_CROP, CENTER_INSIDE }
