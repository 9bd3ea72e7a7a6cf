/*
 * Turns the model's per-pixel scores into a tongue outline or rejects the frame. fromLogits
 * thresholds the scores into connected regions and keeps the dominant ones. It then checks the
 * area, bounding box, colour and score strength of the kept pixels against fixed limits. For live
 * frames it also requires a dark band above the box. A surviving mask is wrapped in a convex hull
 * and resampled into 40 points, given as 80 interleaved x/y floats. All steps use a fixed 128×128
 * grid and return null rather than a partial result.
 */
package com.lormevia.app.lormevia_app.tongue

import java.nio.FloatBuffer
import kotlin.math.hypot

object TongueMaskOutline {
    /**
     * A pixel enters the mask when its score is at least this value.
     */
    private const val MASK_THRESHOLD = 0.65f

    /**
     * Regions under this share of the largest region are dropped, with a floor of 24 pixels.
     */
    private const val KEEP_FRACTION = 0.25f

    private const val OUTLINE_POINTS = 40

    fun fromLogits(
        logits: FloatBuffer,
        input: FloatArray,
        live: Boolean,
    ): FloatArray? {
        val side = 128
        val plane = side * side
        // Needs one score per pixel plus three colour planes of the same size, as built by
        // TongueContourDetector.
        if (logits.remaining() != plane || input.size != plane * 3) return null
        val mask = mergedMask(logits) ?: return null
        var area = 0
        var strong = 0
        var minX = side
        var minY = side
        var maxX = -1
        var maxY = -1
        var colorBalance = 0f
        var brightness = 0f
        // A single pass counts the kept pixels and gathers their bounding box, red-minus-green
        // sum, brightness sum and the count scoring at least 1.5.
        for (index in mask.indices) {
            if (!mask[index]) continue
            area++
            val x = index % side
            val y = index / side
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            val red = input[index]
            val green = input[index + plane]
            colorBalance += red - green
            brightness += red + green + input[index + plane * 2]
            if (logits[index] >= 1.5f) strong++
        }
        // Reject masks whose size, colour, confidence or shape don't look like a tongue.
        val minimumArea = 655
        val maximumArea = 11469
        // These limits are about 4% and 70% of the 16384 pixels.
        if (area < minimumArea || area >= maximumArea) return null
        if (colorBalance / area < 0.035f) return null
        // The sum covers three channels per pixel, so this is the mean channel value inside the
        // mask.
        val averageBrightness = brightness / (area * 3)
        if (averageBrightness < 0.14f) return null
        // Integer halving means an area of 701 needs at least 350 strong pixels.
        if (strong < area / 2) return null
        val width = maxX - minX + 1
        val height = maxY - minY + 1
        // The box must keep at least two pixels clear of every edge of the frame.
        if (minY < 2 || maxY >= side - 2 || minX < 2 || maxX >= side - 2) return null
        // A box 60 wide and 40 tall has ratio 1.5 and passes; one 20 wide and 80 tall gives 0.25
        // and fails.
        if (height < 20 || width < 18 || width.toFloat() / height !in 0.32f..2.5f) return null
        // The mask must fill at least 52% of its box, so a 60×40 box needs 1248 pixels.
        if (area / (width * height).toFloat() < 0.52f) return null
        // Only live frames are checked for the dark opening; photos skip it.
        if (live && !hasOpenMouthBoundary(
                input, minX, minY, width, height, averageBrightness,
            )
        ) return null

        val hull = convexHull(mask) ?: return null
        if (hull.size < 6) return null
        return resample(hull, OUTLINE_POINTS)
    }

    // Labels 4-connected regions above the threshold and keeps those near the size of the largest.
    private fun mergedMask(logits: FloatBuffer): BooleanArray? {
        val side = 128
        // -1 marks unvisited or below-threshold pixels; other values number the regions.
        val labels = IntArray(side * side) { -1 }
        val sizes = ArrayList<Int>()
        // Pixels are labelled as they are queued, so each enters the queue once and a region fits
        // in the 16384 slots.
        val queue = IntArray(side * side)
        var label = 0
        for (seed in labels.indices) {
            if (labels[seed] != -1 || logits[seed] < MASK_THRESHOLD) continue
            var count = 1
            // Labels a qualifying neighbour and appends it to the breadth-first queue, which grows
            // count.
            fun visit(neighbour: Int) {
                if (labels[neighbour] == -1 && logits[neighbour] >= MASK_THRESHOLD) {
                    labels[neighbour] = label
                    queue[count++] = neighbour
                }
            }
            queue[0] = seed
            labels[seed] = label
            var head = 0
            while (head < count) {
                val index = queue[head++]
                val x = index % side
                val y = index / side
                if (x > 0) visit(index - 1)
                if (x < side - 1) visit(index + 1)
                if (y > 0) visit(index - side)
                if (y < side - 1) visit(index + side)
            }
            sizes += count
            label++
        }
        if (sizes.isEmpty()) return null
        val largest = sizes.maxOrNull() ?: return null
        // A largest region of 1000 pixels keeps regions of 250 or more; if even the largest has
        // under 24 pixels, nothing is kept and the result is null.
        val threshold =
            maxOf(24, (largest * KEEP_FRACTION).toInt())
        val keep = sizes.indices.filter { sizes[it] >= threshold }
        if (keep.isEmpty()) return null
        // Unlabelled pixels hold -1, which is never a kept label, so they stay false.
        return BooleanArray(labels.size) { labels[it] in keep }
    }

    // Monotone chain hull over the mask pixels, sorted by x then y.
    private fun convexHull(mask: BooleanArray): List<IntArray>? {
        val side = 128
        val points = mutableListOf<IntArray>()
        // The outer loop over x yields points already in the order the chain needs, with no
        // separate sort.
        for (x in 0 until side) {
            for (y in 0 until side) {
                if (mask[y * side + x]) points += intArrayOf(x, y)
            }
        }
        if (points.size < 3) return null
        fun cross(origin: IntArray, left: IntArray, right: IntArray): Long =
            (left[0] - origin[0]).toLong() * (right[1] - origin[1]) -
                (left[1] - origin[1]).toLong() * (right[0] - origin[0])
        val lower = mutableListOf<IntArray>()
        for (point in points) {
            // Pops the last point unless the turn is strictly positive, so collinear points are
            // removed along with inward ones.
            while (lower.size >= 2 &&
                cross(
                    lower[lower.size - 2],
                    lower.last(),
                    point,
                ) <= 0
            ) {
                lower.removeAt(lower.lastIndex)
            }
            lower += point
        }
        val upper = mutableListOf<IntArray>()
        for (point in points.asReversed()) {
            while (upper.size >= 2 &&
                cross(
                    upper[upper.size - 2],
                    upper.last(),
                    point,
                ) <= 0
            ) {
                upper.removeAt(upper.lastIndex)
            }
            upper += point
        }
        // The end of each chain is the start of the other, so both are trimmed before joining to
        // avoid duplicate corners.
        lower.removeAt(lower.lastIndex)
        upper.removeAt(upper.lastIndex)
        return lower + upper
    }

    // Places count evenly spaced points along the closed hull, as x/y pairs normalised to [0, 1].
    private fun resample(
        hull: List<IntArray>,
        count: Int,
    ): FloatArray {
        val side = 128
        val lengths = DoubleArray(hull.size)
        var perimeter = 0.0
        for (index in hull.indices) {
            val from = hull[index]
            // The modulo adds the closing edge from the last corner back to the first.
            val to = hull[(index + 1) % hull.size]
            lengths[index] = hypot(
                (to[0] - from[0]).toDouble(), (to[1] - from[1]).toDouble(),
            )
            perimeter += lengths[index]
        }
        val output = FloatArray(count * 2)
        // A zero perimeter yields all-zero coordinates.
        if (perimeter <= 0.0) return output
        var target = 0.0
        var start = 0.0
        var segment = 0
        for (point in 0 until count) {
            // Moves to the edge holding the target distance but never past the last edge, so the
            // closing edge absorbs any rounding left at the end.
            while (segment < hull.lastIndex &&
                start + lengths[segment] < target
            ) {
                start += lengths[segment]
                segment++
            }
            val from = hull[segment]
            val to = hull[(segment + 1) % hull.size]
            val fraction =
                if (lengths[segment] <= 0) {
                    0.0
                } else {
                    (target - start) / lengths[segment]
                }
            val position = point * 2
            // Adding 0.5 centres the point in its pixel before dividing by 128: x 63 becomes 63.5
            // / 128 ≈ 0.496.
            output[position] =
                ((from[0] + (to[0] - from[0]) *
                    fraction + 0.5) / side).toFloat()
            output[position + 1] =
                ((from[1] + (to[1] - from[1]) *
                    fraction + 0.5) / side).toFloat()
            // With a 200-pixel perimeter and 40 points, the target advances by 5 pixels each time.
            target += perimeter / count
        }
        return output
    }

    // Looks for enough dark rows just above the tongue, as an open mouth would show.
    private fun hasOpenMouthBoundary(
        input: FloatArray,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        tongueBrightness: Float,
    ): Boolean {
        val side = 128
        val plane = side * side
        // Only the middle three quarters of the box width are tested.
        val startX = left + width / 8
        val endX = left + width * 7 / 8
        // tongueBrightness is a per-channel mean, so tripling it matches the three-channel sum
        // below; a pixel counts as dark under 65% of that.
        val darkLimit = tongueBrightness * 3 * 0.65f
        // For a box 50 rows tall, the band runs from top - 7 to top + 9, which is 17 rows.
        val startY = maxOf(0, top - height * 15 / 100)
        val endY = top + height / 5
        var matchingRows = 0

        for (y in startY until endY) {
            var darkPixels = 0
            for (x in startX until endX) {
                val index = y * side + x
                val brightness =
                    input[index] +
                        input[index + plane] +
                        input[index + plane * 2]
                if (brightness < darkLimit) darkPixels++
            }
            // A row counts when at least a third of its tested pixels are dark.
            if (darkPixels * 3 >= endX - startX) matchingRows++
        }
        // At least three rows are needed, and more once 6% of the height exceeds three; a 50-row
        // box needs 3.
        val minimumRows = maxOf(3, height * 6 / 100)
        return matchingRows >= minimumRows
    }
}
