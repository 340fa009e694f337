/*
 * Three text sizes, each with a stored id, label and scale factor.
 */
package com.telravan.chat

enum class FontSize(val id: String, val displayName: String, val multiplier: Float) {
    SMALL("small", "Small", 0.9f),
    MEDIUM("medium", "Medium", 1.05f),
    LARGE("large", "Large", 1.35f);
}
