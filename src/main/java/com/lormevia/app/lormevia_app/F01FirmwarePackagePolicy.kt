/*
 * Orders firmware versions and decides whether a remote update package should be offered, without
 * keeping any state. Version strings are reduced to their runs of digits and compared number by
 * number. When digits are missing or tie, the trimmed text is compared instead. Header text yields
 * a display version, and a remote fingerprint is checked first against the installed one, then
 * against the previous probe.
 */
package com.lormevia.app.lormevia_app

internal object F01FirmwarePackagePolicy {
    fun extractVersionSegments(raw: String): List<Int> {
        val s = raw.trim()
        if (s.isEmpty() || s == "—") return emptyList()
        // Each run of digits becomes one segment, so "v1.2.10" gives [1, 2, 10]; runs too large
        // for Int are dropped by toIntOrNull.
        return Regex("\\d+").findAll(s).mapNotNull { it.value.toIntOrNull() }.toList()
    }

    fun isLowConfidenceVersionHeader(raw: String?): Boolean {
        val s = raw?.trim().orEmpty()
        // Only a bare one-to-three digit value such as "7" counts as low confidence, so the
        // explicit header is then skipped for the dotted-version fallback.
        return s.isEmpty() || s.matches(Regex("^\\d{1,3}$"))
    }

    fun compareVersions(left: String, right: String): Int {
        val leftSegments = extractVersionSegments(left)
        val rightSegments = extractVersionSegments(right)
        // If either side has no digits at all, ordering is plain case-insensitive text.
        if (leftSegments.isEmpty() || rightSegments.isEmpty()) {
            return left.trim().compareTo(right.trim(), ignoreCase = true)
        }
        val maxParts = maxOf(leftSegments.size, rightSegments.size)
        for (index in 0 until maxParts) {
            // Missing trailing segments count as zero, so "1.2" and "1.2.0" tie here and fall to
            // the text compare, where the shorter "1.2" sorts first.
            val leftPart = leftSegments.getOrElse(index) { 0 }
            val rightPart = rightSegments.getOrElse(index) { 0 }
            val cmp = leftPart.compareTo(rightPart)
            if (cmp != 0) return cmp
        }
        return left.trim().compareTo(right.trim(), ignoreCase = true)
    }

    fun displayVersionFromOtaHead(headText: String): String? {
        val explicit = Regex("#version:([^\\r\\n]+)")
            .find(headText)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (explicit.isNotEmpty() && !isLowConfidenceVersionHeader(explicit)) return explicit

        // Fall back to the highest dotted version found anywhere in the header
        return Regex("(\\d+\\.\\d+\\.\\d+(?:[:.][A-Za-z0-9]{1,24})?)")
            .findAll(headText)
            .map { it.groupValues[1].trim() }
            .maxWithOrNull { a, b -> compareVersions(a, b) }
    }

    fun shouldOfferByPackageFingerprint(
        previousProbeFingerprint: String?,
        remoteFingerprint: String,
        installedProbeFingerprint: String?
    ): Boolean {
        val remote = remoteFingerprint.trim()
        if (remote.isEmpty()) return false
        val installed = installedProbeFingerprint?.trim().orEmpty()
        // A non-empty installed fingerprint takes precedence: a mismatch offers at once, while a
        // match falls through to the previous-probe check.
        if (installed.isNotEmpty() && !remote.equals(installed, ignoreCase = true)) return true
        val previous = previousProbeFingerprint?.trim().orEmpty()
        // With neither fingerprint known, nothing is offered.
        return previous.isNotEmpty() && !remote.equals(previous, ignoreCase = true)
    }

    data class Probe(
        val url: String,
        val etag: String,
        val lastModifiedMs: Long,
        val contentLength: Long
    ) {
        fun fingerprint(): String {
            // The etag is lowercased so case changes alone do not alter the fingerprint.
            return "${etag.trim().lowercase()}|$lastModifiedMs|$contentLength"
        }
    }
}
