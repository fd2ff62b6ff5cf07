/*
 * Immutable setup-notification description: text resources, progress step of total, action and
 * label, busy and ongoing flags, default id.
 */
package app.phoneuse3

internal data class PhoneUseSetupNotificationPlan(
  val notificationId: Int = 1263882241,
  val titleRes: Int,
  val bodyRes: Int,
  val step: Int,
  val total: Int,
  val action: SetupNotificationAction,
  val actionLabelRes: Int?,
  val busy: Boolean,
  val ongoing: Boolean,
)
