/*
 * Focus is active only when wide, with a selection, and collapsed.
 */
package com.mivatec.android

fun readingFocusActive(wide: Boolean, hasSelection: Boolean, collapsed: Boolean): Boolean =
    wide && hasSelection && collapsed
