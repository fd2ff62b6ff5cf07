/*
 * Pairs an eligibility flag with the chip text for a promotion.
 */
package app.task

data class PromotionPlan(val eligible: Boolean, val chip: String)
