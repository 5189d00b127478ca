/*
 * Holds one payment account's subscription, trial, access and cancellation fields, mostly as
 * strings. validated() checks allowed values, timestamp format and how the fields must agree with
 * each other, then returns the same instance so it can be chained. canStartCheckout and
 * formattedEnd derive display and flow decisions from those fields.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

data class PaymentAccountState(
    val status: String,
    val planId: String?,
    val paidThrough: String?,
    val autoRenew: Boolean,
    val trialStatus: String,
    val trialStartedAt: String?,
    val trialEndsAt: String?,
    val accessSource: String,
    val accessActive: Boolean,
    val accessEndsAt: String?,
    val serverTime: String? = null,
    val purchaseId: String? = null,
    val canCancel: Boolean = false,
    val cancellationStatus: String = "none",
    val cancellationRequestedAt: String? = null,
    val cancellationConfirmedAt: String? = null
) {
    /**
     * Each check throws on the first failure (IllegalArgumentException from require,
     * IllegalStateException from error), so a returned object has passed every rule below.
     */
    fun validated(): PaymentAccountState {
        require(status in setOf("none", "inactive", "active", "reconciliation_required"))
        require(planId == null || planId in setOf("monthly", "semiannual", "annual"))
        require(trialStatus in setOf("available", "active", "expired", "ineligible", "disabled"))
        require(accessSource in setOf("none", "paid", "trial"))
        // Nulls are skipped; any other value must be at most 40 characters and parse as an
        // ISO-8601 instant, otherwise Instant.parse throws.
        listOf(paidThrough, trialStartedAt, trialEndsAt, accessEndsAt, serverTime, cancellationRequestedAt, cancellationConfirmedAt).forEach { value ->
            require(value == null || value.length <= 40)
            value?.let(Instant::parse)
        }
        // Trial start and end are both set or both null, and start must be strictly earlier, so
        // equal instants fail.
        require((trialStartedAt == null) == (trialEndsAt == null))
        require(trialStartedAt == null || Instant.parse(trialStartedAt) < Instant.parse(trialEndsAt))
        // paidThrough is present exactly when status is "active".
        require((status == "active") == (paidThrough != null))
        require(status != "active" || (planId != null && accessActive && accessSource == "paid"))
        require(!(trialStatus == "active" || trialStatus == "expired") || trialEndsAt != null)
        require(!autoRenew || planId != null)
        purchaseId?.let { require(Regex("[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}").matches(it)) }
        require(cancellationStatus in setOf("none", "pending_reconciliation", "confirmed"))
        // Cancelling needs a purchase id and is refused once cancellation is confirmed.
        require(!canCancel || (purchaseId != null && cancellationStatus != "confirmed"))
        require(cancellationStatus == "none" || purchaseId != null)
        require(cancellationStatus != "pending_reconciliation" || cancellationRequestedAt != null)
        require(cancellationStatus != "confirmed" || (cancellationConfirmedAt != null && !autoRenew))
        // An active trial is allowed only under active paid status or with trial-sourced access.
        require(trialStatus != "active" || status == "active" || (accessActive && accessSource == "trial"))
        // Active access must end when its source ends: paidThrough for "paid", trialEndsAt for
        // "trial"; inactive access must have source "none" and no end.
        if (accessActive) {
            require(accessEndsAt != null)
            when (accessSource) {
                "paid" -> require(status == "active" && accessEndsAt == paidThrough)
                "trial" -> require(trialStatus == "active" && accessEndsAt == trialEndsAt)
                else -> error("Invalid entitlement")
            }
        } else {
            require(accessSource == "none" && accessEndsAt == null)
        }
        return this
    }

    /**
     * Checkout is blocked while status is active or awaiting reconciliation, while any access is
     * active, or while the trial is still "available".
     */
    val canStartCheckout: Boolean
        get() = status != "active" && status != "reconciliation_required" && !accessActive && trialStatus != "available"

    /**
     * Returns null without an access end; "en" selects US formatting, any other language pt-BR,
     * with medium date and short time in the given zone.
     */
    fun formattedEnd(language: String, zone: ZoneId = ZoneId.systemDefault()): String? = accessEndsAt?.let {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(if (language == "en") Locale.US else Locale.forLanguageTag("pt-BR"))
            .withZone(zone)
            .format(Instant.parse(it))
    }
}
