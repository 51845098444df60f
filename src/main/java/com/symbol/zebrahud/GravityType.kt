package com.symbol.zebrahud

/** Horizontal placement of a text widget's text. */
enum class GravityType { LEFT, CENTER, RIGHT }
