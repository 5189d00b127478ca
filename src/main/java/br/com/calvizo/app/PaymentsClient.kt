/*
 * Talks to an HTTPS auth and payments backend: it signs in with an emailed code, stores the
 * returned session, refreshes its access token and reads or changes the subscription. Every
 * network call goes through request, which configures the connection, caps the body and turns any
 * error into a PaymentFailure; authenticated adds a bearer token from token() on top of it. One
 * generation counter, shared through the companion object, links each session read to later writes
 * and clears, so a result obtained under a session that was cleared or replaced in the meantime is
 * dropped with session_changed. Subscription calls pass through verifiedState, which records or
 * rejects a PaymentAccessGuard check around each one.
 */
package br.com.calvizo.app

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class PaymentsClient(context: Context) {
    private val sessions = PaymentSessionStore(context)
    /**
     * Holds one checkout idempotency key per user and plan; see checkout for when a key is created
     * and removed.
     */
    private val attempts = context.getSharedPreferences("rydavo_checkout_attempts", Context.MODE_PRIVATE)
    val ready get() = PaymentSecurity.configurationReady("direct", false, "", "", "")
    val accountReady get() = PaymentSecurity.accountConfigurationReady("direct", "", "", "")
    /**
     * Returns null when no session is stored or its email is blank; snapshot yields a pair of
     * generation and value, and only the value is kept.
     */
    fun email() = sessionGeneration.snapshot {
        sessions.read()?.optJSONObject("user")?.optString("email")?.takeIf(String::isNotBlank)
    }.second

    fun forgetLocalSession() {
        // Clearing inside invalidate moves the generation on, so any result still in flight under
        // the old generation fails its later ifCurrent check.
        sessionGeneration.invalidate {
            sessions.clear()
            PaymentAccessGuard.clear()
        }
    }

    private fun request(base: String, path: String, method: String, body: JSONObject? = null, bearer: String? = null, auth: Boolean = false, idempotency: String? = null): JSONObject {
        // Checked before any connection is opened, so an unusable configuration gives unavailable
        // rather than network.
        if (!accountReady || !PaymentSecurity.secureBase(base)) throw PaymentFailure("unavailable")
        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10000
            // Connect timeout is 10 s for every call; read timeouts are 45 s for checkout, 60 s
            // for cancel and 20 s for anything else.
            connection.readTimeout = when (path) { "/v1/subscriptions/checkout" -> 45000; "/v1/me/subscription/cancel" -> 60000; else -> 20000 }
            connection.setRequestProperty("Accept", "application/json")
            if (auth) connection.setRequestProperty("apikey", "")
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request; the status then picks inputStream for 2xx or
            // errorStream otherwise.
            val status = connection.responseCode
            // Response bodies are capped at 64 KiB
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // The check runs before each write, so a 65536-byte body passes and a
                    // 65537-byte body fails on the read that crosses the limit.
                    if (output.size() + read > 65536) throw PaymentFailure("invalid_response")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            if (status !in 200..299) {
                // Expects an error body shaped like {"error":{"code":...}}; an unparseable body
                // leaves code null and failureReason works from the status alone.
                val code = runCatching { JSONObject(String(bytes)).optJSONObject("error")?.optString("code") }.getOrNull()
                throw PaymentFailure(PaymentSecurity.failureReason(status, code))
            }
            // An empty 2xx body, such as a 204, yields an empty object; a malformed 2xx body
            // throws and is reported as network by the catch below.
            return if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes))
        } catch (exception: Exception) { if (exception is PaymentFailure) throw exception else throw PaymentFailure("network") }
        finally { connection.disconnect() }
    }

    fun sendCode(email: String) {
        // A failed require throws IllegalArgumentException, not PaymentFailure, and nothing is
        // sent.
        require(email.length in 5..254 && email.contains('@') && email.none(Char::isWhitespace))
        request("", "/auth/v1/otp", "POST", JSONObject().put("email", email).put("create_user", true), auth = true)
    }

    fun verifyCode(email: String, code: String) {
        require(code.length in 6..10 && code.all(Char::isDigit))
        // The old session is cleared before verifying, and the new generation goes to saveSession,
        // so a sign-out during the request makes the save fail with session_changed.
        val generation = sessionGeneration.invalidate { sessions.clear(); PaymentAccessGuard.clear() }
        val result = request("", "/auth/v1/verify", "POST", JSONObject().put("email", email).put("token", code).put("type", "email"), auth = true)
        saveSession(result, generation)
    }

    private fun saveSession(session: JSONObject, generation: Long) {
        if (session.optString("access_token").isBlank() || session.optString("refresh_token").isBlank() || session.optJSONObject("user")?.optString("id").isNullOrBlank()) throw PaymentFailure("invalid_response")
        // Converts a relative lifetime to an absolute time in seconds; with now at 1000 and no
        // expires_in, expires_at becomes 4600.
        if (!session.has("expires_at")) session.put("expires_at", System.currentTimeMillis() / 1000 + session.optLong("expires_in", 3600))
        if (!sessionGeneration.ifCurrent(generation) { sessions.write(session) }) throw PaymentFailure("session_changed")
    }

    /**
     * refreshLock keeps two callers from refreshing at once; the second one then reads the session
     * the first has already saved.
     */
    private fun token(): AccessToken = synchronized(sessionGeneration.refreshLock) {
        val (originGeneration, current) = sessionGeneration.snapshot { sessions.read() }
        val session = current ?: throw PaymentFailure("unauthorized")
        val expiresAt = session.optLong("expires_at")
        // Tokens are refreshed 60 s before expiry: with now at 1000, an expires_at of 1061 is used
        // as is and 1060 is refreshed.
        if (expiresAt > System.currentTimeMillis() / 1000 + 60) return@synchronized AccessToken(session.getString("access_token"), originGeneration)
        try {
            val refreshed = request("", "/auth/v1/token?grant_type=refresh_token", "POST", JSONObject().put("refresh_token", session.getString("refresh_token")), auth = true)
            // Saving against the original generation drops the refreshed session if a sign-out or
            // new login happened during the refresh.
            saveSession(refreshed, originGeneration)
            AccessToken(refreshed.getString("access_token"), originGeneration)
        } catch (failure: PaymentFailure) {
            // Only unauthorized clears the session, and only if no other change has happened
            // since; network and other failures keep it.
            if (failure.reason == "unauthorized") sessionGeneration.invalidateIfCurrent(originGeneration) { sessions.clear(); PaymentAccessGuard.clear() }
            throw failure
        }
    }

    private fun authenticated(
        path: String,
        method: String,
        body: JSONObject? = null,
        idempotency: String? = null,
        expectedGeneration: Long? = null
    ): JSONObject {
        val session = token()
        // Checkout passes the generation whose user supplied the idempotency key, so a session
        // switch stops the call before anything is sent.
        if (expectedGeneration != null && session.generation != expectedGeneration) throw PaymentFailure("session_changed")
        return try {
            // The empty ifCurrent block only tests the generation after the response, discarding a
            // result that arrived after the session changed.
            request("", path, method, body, session.value, idempotency = idempotency)
                .also { if (!sessionGeneration.ifCurrent(session.generation) { }) throw PaymentFailure("session_changed") }
        } catch (failure: PaymentFailure) {
            if (failure.reason == "unauthorized") sessionGeneration.invalidateIfCurrent(session.generation) { sessions.clear(); PaymentAccessGuard.clear() }
            throw failure
        }
    }

    /**
     * Sent without a bearer token, so the plan list needs no session.
     */
    fun plans() = request("", "/v1/plans", "GET")
    private fun verifiedState(path: String, method: String, body: JSONObject? = null): PaymentAccountState {
        // Each path either records the check or rejects it, except the transient reasons listed
        // below, which leave the check without either.
        val check = PaymentAccessGuard.beginCheck()
        return try { accountState(authenticated(path, method, body)).also { PaymentAccessGuard.record(check, it) } }
        catch (failure: PaymentFailure) {
            if (failure.reason !in setOf("network", "unavailable", "rate_limited", "cancellation_not_sent")) PaymentAccessGuard.reject(check)
            throw failure
        }
        catch (_: Exception) { PaymentAccessGuard.reject(check); throw PaymentFailure("invalid_response") }
    }

    fun subscription(): PaymentAccountState = verifiedState("/v1/me/subscription", "GET")
    fun activateTrial(): PaymentAccountState = verifiedState("/v1/me/trial", "POST", JSONObject())
    fun cancelSubscription(purchaseId: String): PaymentAccountState {
        if (!Regex("[A-Fa-f0-9-]{36}").matches(purchaseId)) throw PaymentFailure("invalid_response")
        return verifiedState("/v1/me/subscription/cancel", "POST", JSONObject().put("purchase_id", purchaseId))
    }

    /**
     * Any missing key, wrong JSON type or validated() failure ends as invalid_response.
     */
    private fun accountState(result: JSONObject): PaymentAccountState = try {
        val trial = result.getJSONObject("trial"); val entitlement = result.getJSONObject("entitlement")
        val cancellation = result.getJSONObject("cancellation")
        PaymentAccountState(
            status = result.getString("status"),
            planId = result.nullableString("plan_id"), paidThrough = result.nullableString("paid_through"),
            autoRenew = result.strictBoolean("auto_renew"), trialStatus = trial.getString("status"),
            trialStartedAt = trial.nullableString("started_at"), trialEndsAt = trial.nullableString("ends_at"),
            accessSource = entitlement.getString("source"), accessActive = entitlement.strictBoolean("active"),
            accessEndsAt = entitlement.nullableString("ends_at"), serverTime = result.getString("server_time"),
            purchaseId = result.nullableString("purchase_id"), canCancel = result.strictBoolean("can_cancel"),
            cancellationStatus = cancellation.getString("status"), cancellationRequestedAt = cancellation.nullableString("requested_at"),
            cancellationConfirmedAt = cancellation.nullableString("confirmed_at")
        ).validated()
    } catch (_: Exception) { throw PaymentFailure("invalid_response") }

    private fun JSONObject.nullableString(name: String): String? {
        // org.json isNull is true for a missing key as well as an explicit null; a present value
        // must be a non-blank string.
        if (isNull(name)) return null
        return (get(name) as? String)?.takeIf { it.isNotBlank() } ?: throw PaymentFailure("invalid_response")
    }

    /**
     * get throws on a missing key, and the string "true" fails the cast, so only a real JSON
     * boolean passes.
     */
    private fun JSONObject.strictBoolean(name: String): Boolean = (get(name) as? Boolean) ?: throw PaymentFailure("invalid_response")

    fun checkout(planId: String): String {
        if (!ready) throw PaymentFailure("unavailable")
        if (planId !in setOf("monthly", "semiannual", "annual")) throw PaymentFailure("invalid_response")
        val (originGeneration, currentSession) = sessionGeneration.snapshot { sessions.read() }
        val session = currentSession ?: throw PaymentFailure("unauthorized")
        // One idempotency key per user and plan, kept until the purchase is closed
        val user = session.getJSONObject("user"); val key = "${user.getString("id")}:$planId"
        // Reusing the stored key makes a retry after a timeout send the same Idempotency-Key;
        // commit is synchronous, and a failed save throws before anything is sent.
        val attempt = attempts.getString(key, null) ?: UUID.randomUUID().toString().also { if (!attempts.edit().putString(key, it).commit()) error("Check failed.") }
        val response = authenticated("/v1/subscriptions/checkout", "POST", JSONObject().put("plan_id", planId), attempt, originGeneration)
        // The key is kept for pending, unknown and creating so a retry reuses it; only rejected or
        // canceled remove it, so the next checkout gets a fresh key.
        return when (response.optString("status")) {
            "pending" -> response.optString("checkout_url").takeIf(PaymentSecurity::checkoutUrl) ?: throw PaymentFailure("invalid_response")
            "rejected", "canceled" -> { if (!attempts.edit().remove(key).commit()) error("Check failed."); throw PaymentFailure("purchase_closed") }
            "unknown", "creating" -> throw PaymentFailure("pending")
            else -> throw PaymentFailure("invalid_response")
        }
    }

    /**
     * Returns the raw response without going through verifiedState or PaymentAccessGuard.
     */
    fun requestDeletion(): JSONObject = authenticated("/v1/me/deletion-request", "POST", JSONObject())

    fun signOut() {
        // The token is read before clearing, and the local session is cleared first, so a failed
        // logout call still leaves the device signed out; its error still propagates.
        val access = sessionGeneration.snapshot { sessions.read()?.optString("access_token") }.second
        forgetLocalSession()
        if (!access.isNullOrBlank()) request("", "/auth/v1/logout?scope=local", "POST", bearer = access, auth = true)
    }

    private data class AccessToken(val value: String, val generation: Long)

    /**
     * Kept in the companion so every PaymentsClient instance shares one generation counter and one
     * refresh lock.
     */
    companion object { private val sessionGeneration = PaymentSessionGeneration() }
}
