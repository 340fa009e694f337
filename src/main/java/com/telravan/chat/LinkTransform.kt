/*
 * Wraps group 1 as a link, using it as both the href and the visible text.
 */
package com.telravan.chat

object LinkTransform : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // 匹配内容已包含 </a>，直接保留
        if (match.value.contains("</a>")) return match.value
        return "<a href=\"${match.groupValues[1]}\">${match.groupValues[1]}</a>"
    }
}
