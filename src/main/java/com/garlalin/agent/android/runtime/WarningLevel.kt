/*
 * Usage warning tiers in rising order, each with a percent threshold, a color, a plan-prefixed
 * message and flags for upgrade and persistence.
 */
package com.garlalin.agent.android.runtime

enum class WarningLevel(val threshold: Int) {
    YELLOW_80(80),
    ORANGE_90(90),
    RED_95(95),
    CRITICAL_99(99),
    BLOCKED_100(100);

    val color: String
        get() = when (this) {
            YELLOW_80 -> "yellow"
            ORANGE_90 -> "orange"
            RED_95, CRITICAL_99, BLOCKED_100 -> "red"
        }

    fun messageForPlan(plan: String?): String {
        // A plan such as "pro" becomes the prefix "Pro: ", and null gives no prefix.
        val p = plan?.replaceFirstChar { it.uppercase() }?.let { "$it: " } ?: ""
        return when (this) {
            YELLOW_80 -> "${p}80% of your limit used."
            ORANGE_90 -> "${p}90% of your limit used."
            RED_95 -> "${p}95% used. Consider upgrading your plan."
            CRITICAL_99 -> "${p}99% used. Upgrade to continue."
            BLOCKED_100 -> "${p}Limit reached. Upgrade to continue."
        }
    }

    /**
     * Enum comparison follows declaration order, so RED_95 onward shows upgrade and CRITICAL_99
     * onward persists.
     */
    val showsUpgrade: Boolean get() = this >= RED_95
    val isPersistent: Boolean get() = this >= CRITICAL_99
}
