package com.dalvatec.app.util

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * Removes black bars around an image. It cuts only the edges (at most 30 % per side) and only
 * where they are almost entirely dark.
 */
internal object TrimBlackBars : Transformation {

    /**
     * Coil caches by this key, so changing any threshold needs a new key.
     */
    override val cacheKey = "trim_black_bars_v1"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val w = input.width
        val h = input.height
        if (w < 16 || h < 16) return input
        val px = IntArray(w * h)
        input.getPixels(px, 0, w, 0, 0, w, h)

        fun dark(argb: Int): Boolean {
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // Integer luma with 299/587/114 weights, 0–255.
            return (r * 299 + g * 587 + b * 114) / 1000 < DARK
        }
        fun rowDark(y: Int): Boolean {
            var d = 0
            // Only every second pixel is sampled. With w=100 that is 50 samples, and 49 must be
            // dark (50 × 0.97 = 48.5).
            for (x in 0 until w step 2) if (dark(px[y * w + x])) d++
            return d >= (w / 2) * DARK_SHARE
        }
        fun colDark(x: Int): Boolean {
            var d = 0
            for (y in 0 until h step 2) if (dark(px[y * w + x])) d++
            return d >= (h / 2) * DARK_SHARE
        }

        val maxCutY = (h * MAX_CUT).toInt()
        val maxCutX = (w * MAX_CUT).toInt()
        var top = 0; var bottom = 0; var left = 0; var right = 0
        while (top < maxCutY && rowDark(top)) top++
        while (bottom < maxCutY && rowDark(h - 1 - bottom)) bottom++
        while (left < maxCutX && colDark(left)) left++
        while (right < maxCutX && colDark(w - 1 - right)) right++

        // Too thin a black edge in both directions, or too much of the image cut -> leave it as is
        if (top + bottom < 4 && left + right < 4) return input
        // Each side may lose up to 30 %, so both together could remove 60 %. This keeps at least
        // half of each dimension, e.g. h=100, top=30, bottom=30 leaves 40 < 50, so nothing is cut.
        if (w - left - right < w / 2 || h - top - bottom < h / 2) return input

        return Bitmap.createBitmap(input, left, top, w - left - right, h - top - bottom)
    }

    private const val DARK = 28
    private const val DARK_SHARE = 0.97
    private const val MAX_CUT = 0.30
}
