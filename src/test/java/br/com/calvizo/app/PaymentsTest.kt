/*
 * Covers the plans page and the payment rules of a build without payment settings. The page lists
 * three plans and says that new subscriptions, e-mail sign-in and the free trial are unavailable.
 * PaymentsClient refuses each server call with reason unavailable. PaymentAccessLease grants
 * access only from consistent answers: each accept is paired with the beginCheck that started it,
 * and allows is asked with an elapsed-clock time in milliseconds.
 */
package br.com.calvizo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plans page and the payment rules that hold in this build, where payments are not configured. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun plansPageListsThreePlansAndSaysPaymentsAreUnavailable() {
        composeRule.activity.page.value = "planos"
        composeRule.waitForIdle()
        listOf("Mensal", "Semestral", "Anual").forEach { composeRule.onNodeWithText(it).assertExists() }
        composeRule.onNodeWithText("Novas assinaturas indisponíveis", substring = true).assertExists()
        composeRule.onNodeWithText("Entrar com e-mail indisponível", substring = true).assertExists()
        composeRule.onNodeWithText("Instruções de pagamento e benefícios").performScrollTo().performClick()
        composeRule.onNodeWithText("Ativação dos 14 dias grátis indisponível", substring = true).assertExists()
        // With sign-in unavailable, no control to send a code is shown.
        composeRule.onNodeWithText("Enviar código").assertDoesNotExist()
    }

    @Test
    fun unconfiguredClientRefusesServerCalls() {
        val client = PaymentsClient(composeRule.activity)
        // Without configuration, neither the client nor the account is ready.
        assertFalse(client.ready || client.accountReady)
        // plans, sendCode and checkout must each throw PaymentFailure with reason unavailable.
        listOf({ client.plans() }, { client.sendCode("driver@example.com") }, { client.checkout("monthly") }).forEach { call ->
            assertEquals("unavailable", assertThrows(PaymentFailure::class.java) { call() }.reason)
        }
    }

    @Test
    fun accessLeaseFollowsOnlyConsistentServerAnswers() {
        val lease = PaymentAccessLease()
        lease.accept(lease.beginCheck(), paid("2025-02-01T00:00:00Z"), elapsedNow = 1_000)
        // 2 000 is one second after the grant at 1 000, while 901 000 is exactly 900 000 ms, 15
        // minutes, later and is already refused.
        assertTrue(lease.allows(2_000))
        // Capped at 15 minutes, however long the paid period runs.
        assertFalse(lease.allows(901_000))
        // An access end other than paid_through fails validation and revokes access.
        lease.accept(lease.beginCheck(), paid("2025-03-01T00:00:00Z"), elapsedNow = 3_000)
        // This answer's accessEndsAt differs from its paidThrough, so access is revoked at once.
        assertFalse(lease.allows(3_000))
        // At the same server time the denial wins; a newer answer grants again.
        lease.accept(lease.beginCheck(), paid("2025-02-01T00:00:00Z"), elapsedNow = 4_000)
        // This answer is consistent but carries the same server time as the denial, so the denial
        // stands; the next answer, one second later in server time, grants access again.
        assertFalse(lease.allows(4_000))
        lease.accept(lease.beginCheck(), paid("2025-02-01T00:00:00Z", "2025-01-01T00:00:01Z"), elapsedNow = 5_000)
        assertTrue(lease.allows(5_000))
    }

    /**
     * Builds an active, paid monthly state with a fixed paidThrough; only accessEndsAt and
     * serverTime change, which makes an answer consistent or not.
     */
    private fun paid(endsAt: String, serverTime: String = "2025-01-01T00:00:00Z") = PaymentAccountState(
        status = "active", planId = "monthly", paidThrough = "2025-02-01T00:00:00Z", autoRenew = false,
        trialStatus = "ineligible", trialStartedAt = null, trialEndsAt = null,
        accessSource = "paid", accessActive = true, accessEndsAt = endsAt, serverTime = serverTime,
    )
}
