/*
 * Holds an icon string, a label and a no-argument action to run.
 */
package com.telravan.chat

data class LMI(val icon: String, val label: String, val action: () -> Unit)
