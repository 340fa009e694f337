/*
 * Wraps a regex match's first capture group in HTML bold tags.
 */
package com.telravan.chat

object BoldTransform : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "<b>${it.groupValues[1]}</b>"
}
