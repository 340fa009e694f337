package com.telravan.chat

import kotlin.ranges.IntRange

/**
 * A reference covering range, ordered by range.first through MediaSpanRangeComparator.
 */
data class MediaSpan(val range: IntRange, val type: String, val name: String, val url: String)
