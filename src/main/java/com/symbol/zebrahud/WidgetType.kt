package com.symbol.zebrahud

/** What a widget of a HUD screen model shows: its data as text, or an image. */
enum class WidgetType { TEXT, IMAGE }
