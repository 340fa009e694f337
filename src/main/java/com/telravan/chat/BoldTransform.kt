package com.telravan.chat

import kotlin.text.MatchResult

object BoldTransform : (MatchResult) -> CharSequence {
    /**
     * Group 1 of the match becomes the bold text.
     */
    override fun invoke(it: MatchResult) = "<b>${it.groupValues[1]}</b>"
}
