/*
 * Pairs an element list with a colour, as produced by MarkupSession.snapshot.
 */
package dev.talratia.app.ui.main

import java.awt.Color

data class MarkupSnapshot(
    val elements: List<MarkupElement>,
    val color: Color
)
