/*
 * Checks service and checkout URLs and maps backend errors to reason keys. secureBase accepts only
 * a bare HTTPS origin on a dotted, non-local, non-numeric host. accountConfigurationReady combines
 * two such origins with channel and publishable-key checks, and configurationReady also requires
 * the enable flag. Each URL check runs inside runCatching, so a URI that fails to parse yields
 * false instead of throwing.
 */
package br.com.calvizo.app

import java.net.URI
import java.util.Locale

internal object PaymentSecurity {
    fun secureBase(value: String) = runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase(Locale.ROOT)
        uri.scheme == "https" &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.port in listOf(-1, 443) &&
            uri.rawPath in listOf("", "/") &&
            host?.contains('.') == true &&
            host != "localhost" &&
            !host.endsWith(".local") &&
            !host.matches(Regex("[0-9.]+")) &&
            !host.contains(':')
    }.getOrDefault(false)

    /** Accepts only the provider-hosted checkout redirect allowed to progress. */
    fun checkoutUrl(value: String) = runCatching {
        val uri = URI(value)
        // singleOrNull turns a query that repeats preapproval_id into null, which rejects the URL;
        // a parameter with no '=' becomes an empty string rather than null.
        val id = uri.rawQuery
            ?.split('&')
            ?.filter { it.substringBefore('=') == "preapproval_id" }
            ?.singleOrNull()
            ?.substringAfter('=', "")
        // Any character below space in the raw string, such as CR or LF, rejects the URL.
        uri.scheme == "https" &&
            uri.rawUserInfo == null &&
            uri.port in listOf(-1, 443) &&
            uri.host?.lowercase(Locale.ROOT) in setOf("", "mercadopago.com.br", "www.mercadopago.com") &&
            uri.rawPath == "/subscriptions/checkout" &&
            id != null && id.matches(Regex("")) &&
            uri.rawFragment == null &&
            value.none { it < ' ' }
    }.getOrDefault(false)

    fun configurationReady(
        channel: String,
        enabled: Boolean,
        backend: String,
        authUrl: String,
        publicKey: String,
    ) = enabled && accountConfigurationReady(channel, backend, authUrl, publicKey)

    fun accountConfigurationReady(
        channel: String,
        backend: String,
        authUrl: String,
        publicKey: String,
    ) = channel == "direct" && secureBase(backend) && secureBase(authUrl) &&
        publicKey.startsWith("sb_publishable_") &&
        publicKey.none(Char::isWhitespace)

    /** Maps a backend status and error code to a failure reason key. */
    fun failureReason(status: Int, serverCode: String?) = when {
        // Branch order matters: specific codes come before the generic 409, auth and 5xx cases. So
        // 409 with TRIAL_ACTIVE gives trial_active while any other 409 gives pending, and 502 with
        // CHECKOUT_OUTCOME_UNKNOWN gives pending instead of unavailable.
        status == 503 && serverCode == "CANCELLATION_NOT_SENT" -> "cancellation_not_sent"
        status == 409 && serverCode == "TRIAL_ACTIVE" -> "trial_active"
        status == 409 && serverCode == "SUBSCRIPTION_ALREADY_EXISTS" -> "subscription_exists"
        status == 409 && serverCode == "PAID_PERIOD_ACTIVE" -> "paid_period_active"
        status == 409 && serverCode == "STALE_SUBSCRIPTION" -> "stale_subscription"
        status == 409 && serverCode == "CHECKOUT_RECONCILIATION_REQUIRED" -> "pending"
        status == 502 && serverCode == "CHECKOUT_OUTCOME_UNKNOWN" -> "pending"
        status == 401 || status == 403 -> "unauthorized"
        status == 409 -> "pending"
        status == 429 -> "rate_limited"
        status in setOf(500, 502, 503, 504) -> "unavailable"
        else -> "request_failed"
    }
}
