/*
 * Wraps a match's first capture group in HTML pre and code tags.
 */
package com.telravan.chat

object CodeBlockTransform : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult) = "<pre><code>${it.groupValues[1]}</code></pre>"
}
