/*
 * Allows a reminder only when allowed is true, the trimmed plan owner is non-empty and equals the
 * trimmed current user and eligibility owner, and the gender code is not "male" in any case.
 */
package com.lormevia.app.lormevia_app

object WomensHealthReminderEligibility {
    fun allows(
        planOwner: String,
        currentUserId: String,
        genderCode: String,
        allowed: Boolean,
        eligibilityOwner: String,
    ): Boolean {
        val owner = planOwner.trim()
        val current = currentUserId.trim()
        return allowed &&
            owner.isNotEmpty() &&
            owner == current &&
            owner == eligibilityOwner.trim() &&
            !genderCode.trim().equals("male", ignoreCase = true)
    }
}
