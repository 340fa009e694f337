/*
 * Wraps a match's first capture group in HTML italic tags.
 */
package com.telravan.chat

object ItalicTransform : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "<i>${it.groupValues[1]}</i>"
}
