/*
 * Undoes the fit-and-centre layout by subtracting the centring offset and dividing out the scale.
 * E.g. an 800×600 view of a 400×400 frame gives scale 1.5 and left 100, so (400, 300) maps to
 * (200, 200).
 */
package dev.talratia.mirroring

/**
 * Maps a point in a view that shows [frame] fitted and centred (ContentScale.Fit) to the frame's
 * pixels; null when the view has no size or the point is outside the picture.
 */
fun streamPoint(x: Float, y: Float, viewportWidth: Int, viewportHeight: Int, frame: LiveFrame): Pair<Int, Int>? {
    if (viewportWidth <= 0 || viewportHeight <= 0 || frame.width <= 0 || frame.height <= 0) return null
    val scale = minOf(viewportWidth.toFloat() / frame.width, viewportHeight.toFloat() / frame.height)
    val left = (viewportWidth - frame.width * scale) / 2f
    val top = (viewportHeight - frame.height * scale) / 2f
    val px = ((x - left) / scale).toInt()
    val py = ((y - top) / scale).toInt()
    // The left and top tests use the unrounded x and y, because toInt rounds toward zero and would
    // turn points just outside into 0.
    if (x < left || y < top || px >= frame.width || py >= frame.height) return null
    return px to py
}
