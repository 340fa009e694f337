/*
 * Wraps a match's first capture group in inline HTML code tags.
 */
package com.telravan.chat

object InlineCodeTransform : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "<code>${it.groupValues[1]}</code>"
}
