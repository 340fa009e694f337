package com.telravan.chat

internal class MediaSpanRangeComparator : Comparator<MediaSpan> {
    /**
     * Orders MediaSpans by range start only; range end, type, name and URL are ignored.
     */
    override fun compare(a: MediaSpan, b: MediaSpan) = compareValues(a.range.first, b.range.first)
}
