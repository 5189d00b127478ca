/*
 * Renders a Compose screen for paid plans. It lists plans, signs the user in with an e-mailed
 * code, shows subscription status, and starts checkout, trial activation, renewal cancellation and
 * deletion requests through a remembered PaymentsClient. On first composition one effect loads and
 * validates the plan catalog, then loads the subscription. Later operations run through task,
 * which allows one at a time and owns the busy flag and the message. Launching the external
 * checkout sets a saveable flag; the activity's ON_RESUME observer turns that flag into a status
 * refresh once nothing else is running. Failure reasons become localized text in errorText.
 */
package br.com.calvizo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Text is Portuguese for every language except "en". The activity hosts the lifecycle observer and
 * launches the checkout URL. onPauseReading runs just before a checkout request, and onPrivacy
 * handles the privacy link's click.
 */
@Composable
fun PaymentPlans(
    activity: MainActivity,
    language: String,
    onPauseReading: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // Local copy of the top-level tr with the same rule, so every label in the body chooses its
    // text by the same language check.
    fun tr(language: String, pt: String, en: String) = if (language == "en") en else pt

    // Maps the billing period to a plan title. Any month count other than 1, 6 or 12 is shown as
    // the bare number, e.g. 3 gives "3".
    fun planName(language: String, months: Int) = when (months) {
        1 -> tr(language, "Mensal", "Monthly")
        6 -> tr(language, "Semestral", "6 months")
        12 -> tr(language, "Anual", "Yearly")
        else -> "$months"
    }

    // Frequency phrase used in the plan cards and the checkout dialog. Months outside 1, 6 and 12
    // fall back to a counted phrase, e.g. 3 gives "every 3 months" in English.
    fun cadence(language: String, months: Int) = when (months) {
        1 -> tr(language, "todo mês", "monthly")
        6 -> tr(language, "a cada 6 meses", "every 6 months")
        12 -> tr(language, "por ano", "yearly")
        else -> tr(language, "a cada $months meses", "every $months months")
    }

    fun backendError(code: String?, language: String) = when (code) {
        "invalid_email", "invalid_code" -> tr(
            language,
            "Confira o e-mail e o código de 6 dígitos.",
            "Check the email and the 6-digit code.",
        )
        "authentication_code_requested", "verification_pending", "verification_locked" -> tr(
            language,
            "Se este e-mail puder receber acesso, enviaremos um código de 6 dígitos. Verifique sua caixa de entrada e spam.",
            "If this email can receive access, we will send a 6-digit code. Check your inbox and spam.",
        )
        "verification_limit" -> tr(
            language,
            "Muitas solicitações para este e-mail ou este aparelho. Aguarde 30 minutos e tente novamente.",
            "Too many requests for this email or device. Wait 30 minutes and try again.",
        )
        "render_session_missing", "session_expired", "unauthorized", "invalid_session" -> tr(
            language,
            "Entre novamente para continuar.",
            "Sign in again to continue.",
        )
        "plan_rate_limited" -> tr(
            language,
            "Muitas tentativas para este aparelho. Aguarde 30 minutos e tente novamente.",
            "Too many attempts for this device. Wait 30 minutes and try again.",
        )
        "account_rate_limited" -> tr(
            language,
            "Muitas tentativas para esta conta. Aguarde 30 minutos e tente novamente.",
            "Too many attempts for this account. Wait 30 minutes and try again.",
        )
        "payment_method_required" -> tr(
            language,
            "Autorize um cartão de crédito válido no Mercado Pago para iniciar a verificação.",
            "Authorize a valid credit card in Mercado Pago to start verification.",
        )
        "plan_limit", "preapproval_replay", "duplicate" -> tr(
            language,
            "Esta autorização ou preferência já foi usada. Inicie uma nova compra após eventual cancelamento.",
            "This authorization or preference has already been used. Start a new purchase only after any cancellation.",
        )
        "deletion_request_limit" -> tr(
            language,
            "Solicitação já registrada. Verifique novas comunicações ou fale com o suporte.",
            "Request already recorded. Check new communications or contact support.",
        )
        "account_deletion_included" -> tr(
            language,
            "Esta assinatura pertence a uma conta ainda ativa. Cancele a renovação e solicite a exclusão por essa conta.",
            "This subscription belongs to an active account. Cancel renewal and request deletion from that account.",
        )
        "entitlement_unavailable" -> tr(
            language,
            "Não foi possível confirmar o acesso agora. Feche e abra novamente antes de acessar o Drive.",
            "We could not confirm access now. Close and reopen before using Drive.",
        )
        "cancellation_unavailable" -> tr(
            language,
            "O cancelamento só pode ser solicitado quando a renovação estiver ativa e a compra for desta conta autorizada.",
            "Cancellation can be requested only when renewal is active and the purchase belongs to this authorized account.",
        )
        "cancellation_confirmed" -> tr(
            language,
            "Renovação cancelada. O acesso permanece até o fim do período já pago e não há cobrança futura autorizada.",
            "Renewal canceled. Access remains until the end of the paid period and there is no authorized future charge.",
        )
        "cancellation_pending" -> tr(
            language,
            "Solicitação enviada ao Mercado Pago. Ela ainda não foi confirmada; atualize o status antes de tomar outra ação.",
            "Request sent to Mercado Pago. It is not confirmed yet; refresh the status before taking another action.",
        )
        "expired", "rejected" -> tr(
            language,
            "A autorização não foi concluída ou foi recusada. Verifique a forma de pagamento no Mercado Pago.",
            "The authorization was not completed or was declined. Check the payment method in Mercado Pago.",
        )
        else -> tr(
            language,
            "Não foi possível concluir a operação. Aguarde alguns instantes e atualize o status.",
            "We could not complete the operation. Wait a moment and refresh the status.",
        )
    }

    // remember keeps a single client across recompositions, so its session and readiness flags
    // persist while the screen stays composed.
    val client = remember { PaymentsClient(activity) }
    val scope = rememberCoroutineScope()
    // Starts from the stored session's e-mail. Null means signed out and selects the sign-in card
    // below.
    var account by remember { mutableStateOf(client.email()) }
    // The input is prefilled from the stored account, or left empty when signed out.
    var email by remember { mutableStateOf(account ?: "") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Fallback catalog in cents (1290 is shown as 12.90). It is used until a server catalog passes
    // validation, and it stays on screen if loading fails or the account service is not ready.
    var plans by remember { mutableStateOf(listOf(
        PaidPlan("monthly", 1290, 1),
        PaidPlan("semiannual", 6490, 6),
        PaidPlan("annual", 10990, 12),
    )) }
    // Saveable, so the chosen plan survives activity recreation. The plan load resets it to the
    // first plan when the server's catalog lacks it.
    var selected by rememberSaveable { mutableStateOf("monthly") }
    var checkoutEnabled by remember { mutableStateOf(false) }
    var trialEnabled by remember { mutableStateOf(false) }
    // Server mode. Only "test" and "live" can enable checkout or the trial.
    var mode by remember { mutableStateOf("disabled") }
    // Null means unknown: it is shown as status not yet confirmed, and it disables checkout
    // because canStartCheckout is then not true.
    var subscription by remember { mutableStateOf<PaymentAccountState?>(null) }
    var confirmCheckout by remember { mutableStateOf(false) }
    var confirmDeletion by remember { mutableStateOf(false) }
    // A non-null purchase id opens the cancellation dialog. Storing the id here fixes which
    // purchase is canceled, even if the status reloads while the dialog is open.
    var cancellationPurchase by remember { mutableStateOf<String?>(null) }
    // Saveable because the activity may be recreated while the user is on the external checkout
    // page. The resume observer consumes it once.
    var awaitingCheckoutReturn by rememberSaveable { mutableStateOf(false) }
    // Pending-refresh request, set on resume and cleared by the effect that runs it.
    var refreshAfterReturn by remember { mutableStateOf(false) }
    // Keyed on language, so switching language rebuilds the formatter. The locale changes
    // separators while the currency stays BRL: 1290 cents becomes 12.9, printed with 12,90 digits
    // in pt-BR and 12.90 in US formatting.
    val money = remember(language) {
        NumberFormat.getCurrencyInstance(if (language == "en") Locale.US else Locale.forLanguageTag("pt-BR"))
            .apply { currency = Currency.getInstance("BRL") }
    }

    // An unauthorized failure forgets the stored session, which sends the UI back to sign-in. A
    // non-PaymentFailure has a null reason and gets the generic message.
    fun showError(error: Throwable) {
        val failureCode = (error as? PaymentFailure)?.reason
        if (failureCode == "unauthorized") {
            client.forgetLocalSession()
        }
        // Rereads the e-mail after every failure, so the UI follows whatever session the client
        // now holds, including one just forgotten above. A null or empty account also clears
        // subscription.
        account = client.email()
        if (account.isNullOrEmpty()) subscription = null
        message = errorText(language, error)
    }

    // Runs one suspend operation at a time on the composition's scope. The busy check and set
    // happen synchronously on the click, so a second tap before the coroutine starts is ignored.
    // Clearing message means only the latest outcome is shown.
    fun task(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                showError(error)
            } finally {
                // Runs on success, failure and cancellation, so controls are re-enabled after
                // every outcome.
                busy = false
            }
        }
    }

    // Does nothing when signed out. Otherwise clears the shown subscription, reloads it off the
    // main thread and syncs the account e-mail.
    suspend fun refreshSubscription() {
        if (account == null) return
        // Clearing first makes the UI show status not yet confirmed during the load, and keeps it
        // null if the load throws. Errors propagate to the caller, either task or the startup
        // effect, which shows them.
        subscription = null
        subscription = withContext(Dispatchers.IO) { client.subscription() }
        account = client.email()
    }

    // Coming back from the checkout page schedules a status refresh.
    val onResume by rememberUpdatedState({
        if (awaitingCheckoutReturn) {
            // Clearing the flag here means a second resume without a new checkout launch schedules
            // nothing.
            awaitingCheckoutReturn = false
            refreshAfterReturn = true
        }
    })
    // Keyed on activity. The observer is removed when the screen leaves composition or the
    // activity instance changes.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onResume()
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    // Keyed on both values, so a resume that arrives while another operation is busy is retried
    // when busy turns false. The request stays pending while signed out or while the account
    // service is not ready. The flag is cleared before task runs, so the restart this causes does
    // not launch a second refresh.
    LaunchedEffect(refreshAfterReturn, busy) {
        if (refreshAfterReturn && !busy && account != null && client.accountReady) {
            refreshAfterReturn = false
            task { refreshSubscription() }
        }
    }

    // Runs once per entry into composition. Without the account service it returns at once: the
    // fallback plans stay, checkout and trial stay disabled, and no subscription is loaded. It
    // sets busy directly rather than through task, which keeps the controls disabled through both
    // loads below.
    LaunchedEffect(Unit) {
        if (!client.accountReady) return@LaunchedEffect
        busy = true
        try {
            val result = withContext(Dispatchers.IO) { client.plans() }
            // A missing mode stays "disabled", which keeps checkout and trial off.
            mode = result.optString("mode", "disabled")
            val items = result.optJSONArray("plans") ?: throw PaymentFailure("invalid_response")
            val available = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // get().toString() accepts the amount as a JSON number or a string, provided it is
                // 1 to 9 digits. For example, 1290 and "1290" pass, while 12.90 or -5 fail as
                // invalid_response.
                val cents = item.get("amount_cents").toString()
                    .takeIf { Regex("[0-9]{1,9}").matches(it) }
                    ?.toLongOrNull() ?: throw PaymentFailure("invalid_response")
                // Same pattern for months, with 1 or 2 digits. Range and meaning are checked two
                // lines below.
                val months = item.get("months").toString()
                    .takeIf { Regex("[0-9]{1,2}").matches(it) }
                    ?.toIntOrNull() ?: throw PaymentFailure("invalid_response")
                val plan = PaidPlan(item.getString("id"), cents, months)
                // Only BRL plans with a sane price and a known billing period are accepted.
                check(item.getString("currency") == "BRL" && plan.cents in 1L..100_000_000L && plan.months in setOf(1, 6, 12))
                // The id must match its period exactly, e.g. "semiannual" with months 6. An
                // unknown id maps to null and fails. A failing check throws IllegalStateException,
                // which errorText turns into the generic message.
                check(mapOf("monthly" to 1, "semiannual" to 6, "annual" to 12)[plan.id] == plan.months)
                plan
            }
            // An empty catalog or repeated ids reject the whole response. Any failure in this
            // block leaves plans unchanged.
            check(available.isNotEmpty() && available.map { it.id }.distinct().size == available.size)
            // Only here, after every item has passed, is the catalog replaced.
            plans = available
            // Keeps selected pointing at an existing plan, which the checkout dialog's plans.first
            // lookup relies on.
            if (available.none { it.id == selected }) selected = available.first().id
            // Checkout needs the client to be ready, the server flag, and a test or live mode. A
            // missing flag defaults to false.
            checkoutEnabled = client.ready && result.optBoolean("checkout_enabled", false) &&
                mode in setOf("test", "live")
            // The trial also needs trial_days equal to 14, matching the 14-day text on screen. Any
            // other value, including a missing one read as 0, keeps it off.
            trialEnabled = client.ready && result.optBoolean("trial_enabled", false) &&
                result.optInt("trial_days", 0) == 14 && mode in setOf("test", "live")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failed catalog load disables checkout and trial, but the subscription load below
            // still runs.
            showError(error)
            checkoutEnabled = false
            trialEnabled = false
        }
        try {
            // Runs even when the catalog failed. busy is released only in this finally, after both
            // loads.
            if (account != null) refreshSubscription()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            showError(error)
        } finally {
            busy = false
        }
    }

    Text(tr(language, "Plano único · acesso completo", "One plan · full access"), fontWeight = FontWeight.SemiBold)
    // Checkout state line. Test mode with checkout enabled shows a test notice, live mode with
    // checkout enabled adds nothing, and every other case shows the unavailable notice.
    if (client.ready && checkoutEnabled) {
        if (mode == "test") {
            Text(tr(language, "Ambiente de teste · use somente uma conta de comprador de teste do Mercado Pago.", "Test environment · use only a Mercado Pago test buyer account."), color = MaterialTheme.colorScheme.primary)
        }
    } else {
        Text(tr(language, "Novas assinaturas indisponíveis no momento. Os planos e as instruções de pagamento estão abaixo.", "New subscriptions are currently unavailable. Plans and payment instructions are listed below."), fontSize = 13.sp)
    }
    // One card per plan, in server order. The radio row appears only when checkout is enabled, and
    // radios are locked while busy.
    plans.forEach { plan ->
        CardBox {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(planName(language, plan.months), fontWeight = FontWeight.Bold)
                // Dividing by 100.0 converts cents to the currency unit before formatting, e.g.
                // 10990 becomes 109.9.
                Text(money.format(plan.cents / 100.0), fontWeight = FontWeight.Bold, maxLines = 1)
            }
            if (checkoutEnabled) {
                Row {
                    RadioButton(
                        selected = selected == plan.id,
                        onClick = { selected = plan.id },
                        enabled = !busy,
                    )
                    Text(
                        tr(language, "Cobrança ${cadence(language, plan.months)}", "Billed ${cadence(language, plan.months)}"),
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
    // The trial wording depends only on the server's trial flag, not on this account's
    // eligibility.
    Text(
        if (trialEnabled)
            tr(language, "Novas contas elegíveis: 14 dias grátis, uma única vez. Sem pagamento durante o período.", "Eligible new accounts: one 14-day free trial. No payment during the trial.")
        else
            tr(language, "14 dias grátis e RYDAVO Indica: consulte a disponibilidade e as regras abaixo.", "14-day free trial and RYDAVO Referrals: see availability and terms below."),
        fontSize = 12.sp,
    )
    OptionalSection(tr(language, "Instruções de pagamento e benefícios", "Payment instructions and benefits")) {
        Text(tr(language, "1. Entre com seu e-mail e o código recebido. Novas contas elegíveis têm 14 dias grátis, uma única vez, após a ativação confirmada pelo servidor.", "1. Sign in with your email and the code you receive. Eligible new accounts get one 14-day free trial after server-confirmed activation."), fontSize = 13.sp)
        Text(tr(language, "2. Ao terminar o período gratuito, escolha mensal, semestral ou anual. A cobrança só começa após você autorizar a assinatura no Mercado Pago; o teste grátis não autoriza pagamentos.", "2. After the free trial ends, choose monthly, 6 months or yearly. Billing only begins after you authorize the subscription in Mercado Pago; the trial does not authorize payments."), fontSize = 13.sp)
        Text(tr(language, "3. Confira valor, periodicidade e forma de pagamento no Mercado Pago. Retorne ao app para consultar a confirmação. Não repita a compra enquanto o status estiver em verificação.", "3. Check the amount, billing frequency and payment method in Mercado Pago. Return to the app to check confirmation. Do not repeat checkout while verification is pending."), fontSize = 13.sp)
        Text(tr(language, "4. A assinatura autorizada tem renovação automática conforme o plano. Use Cancelar renovação e aguarde a confirmação do Mercado Pago. O acesso já pago permanece até o fim do período, salvo reembolso ou estorno. Para reembolso ou dúvidas, use o suporte. Solicitar exclusão da conta não cancela a cobrança automaticamente.", "4. Authorized subscriptions renew automatically according to the plan. Use Cancel renewal and wait for Mercado Pago confirmation. Paid access remains until the period ends unless refunded or charged back. Contact support for refunds or questions. Requesting account deletion does not automatically cancel billing."), fontSize = 13.sp)
        Text(tr(language, "RYDAVO Indica: 30 dias por indicação com pagamento mensal confirmado, sem acumular períodos. Um novo benefício depende do término do anterior e de um novo pagamento mensal. A ativação das indicações ainda não está disponível; não há concessão automática nesta versão.", "RYDAVO Referrals: 30 days per referral with a confirmed monthly payment, without stacking periods. A new benefit requires the previous one to end and a new monthly payment. Referral activation is not available yet; this version does not automatically grant it."), fontSize = 13.sp)
        // Extra notice, shown only while the trial flag is off.
        if (!trialEnabled) {
            Text(tr(language, "Ativação dos 14 dias grátis indisponível neste ambiente. Nenhum prazo gratuito é iniciado apenas por abrir esta tela.", "Trial activation is unavailable in this environment. Opening this screen does not start a trial."), fontSize = 12.sp)
        }
    }
    // Three states: no account service and no stored account says sign-in is unavailable; signed
    // out shows sign-in; signed in shows status.
    if (!client.accountReady && account == null) {
        Text(tr(language, "Entrar com e-mail indisponível neste ambiente. A compra e os 14 dias grátis exigem uma conta conectada.", "Email sign-in is unavailable in this environment. Purchase and the 14-day free trial need a signed-in account."), fontSize = 12.sp)
    } else if (account == null) {
        CardBox {
            Text(tr(language, "Conecte-se para ativar seu período gratuito e verificar o status.", "Sign in to start your trial and check status."), fontSize = 12.sp)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(tr(language, "E-mail", "Email")) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !busy,
            )
            // Sending requires only an '@' in the text. The trimmed e-mail is sent, and the code
            // field appears only after the request succeeds.
            if (!codeSent) Button(
                onClick = { task {
                    withContext(Dispatchers.IO) { client.sendCode(email.trim()) }
                    codeSent = true
                } },
                enabled = !busy && email.contains('@'),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr(language, "Enviar código", "Send code")) }
            else {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(8) },
                    label = { Text(tr(language, "Código de 6 dígitos", "6-digit code")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !busy,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { task {
                            // After verification, account is reread from the client. The
                            // subscription refresh runs inside the same task, so busy stays set
                            // until it finishes or fails.
                            withContext(Dispatchers.IO) { client.verifyCode(email.trim(), code.trim()) }
                            account = client.email()
                            code = ""
                            codeSent = false
                            refreshSubscription()
                        } },
                        enabled = !busy && code.length == 6,
                        modifier = Modifier.weight(1f),
                    ) { Text(tr(language, "Entrar", "Sign in")) }
                    // Resend keeps the code field open and only repeats the request.
                    OutlinedButton(
                        onClick = { task { withContext(Dispatchers.IO) { client.sendCode(email.trim()) } } },
                        enabled = !busy && email.contains('@'),
                    ) { Text(tr(language, "Reenviar", "Resend")) }
                }
            }
            // Cancel returns to the e-mail step with empty inputs. account is untouched, since it
            // is still null in this branch.
            TextButton(onClick = { codeSent = false; email = ""; code = "" }, enabled = !busy) {
                Text(tr(language, "Cancelar", "Cancel"))
            }
        }
    } else {
        CardBox {
            Text(account ?: "", fontSize = 13.sp)
            // A local val lets the smart casts below treat the delegated state as one stable
            // value.
            val currentSubscription = subscription
            Text(
                when {
                    currentSubscription == null -> tr(language, "Status ainda não confirmado", "Status not yet confirmed")
                    currentSubscription.accessActive && currentSubscription.accessSource == "trial" ->
                        tr(language, "14 dias grátis · período ativo", "14-day free trial · active")
                    currentSubscription.status == "active" ->
                        tr(language, "Assinatura ativa · pagamento confirmado", "Active subscription · payment confirmed")
                    currentSubscription.status == "reconciliation_required" ->
                        tr(language, "Pagamento em verificação", "Payment being verified")
                    currentSubscription.trialStatus == "expired" ->
                        tr(language, "Período grátis encerrado", "Free trial ended")
                    currentSubscription.status == "inactive" ->
                        tr(language, "Assinatura inativa", "Inactive subscription")
                    else -> tr(language, "Nenhuma assinatura paga ativa", "No active paid subscription")
                },
                fontWeight = FontWeight.Bold,
            )
            // The end date is shown only when formattedEnd returns a value.
            currentSubscription?.formattedEnd(language)?.let {
                Text(tr(language, "Acesso até: $it", "Access until: $it"), fontSize = 12.sp)
            }
            if (currentSubscription?.accessSource == "trial") {
                Text(
                    tr(language, "Sem cobrança durante este período. Você decide se deseja assinar ao terminar.", "No charge during this period. You decide whether to subscribe when it ends."),
                    fontSize = 12.sp,
                )
            }
            if (currentSubscription?.status == "active") {
                Text(
                    if (currentSubscription.autoRenew)
                        tr(language, "Renovação automática autorizada", "Automatic renewal authorized")
                    else tr(language, "Renovação automática não confirmada", "Automatic renewal not confirmed"),
                    fontSize = 12.sp,
                )
            }
            // Other cancellation states, including null, add no line.
            when (currentSubscription?.cancellationStatus) {
                "confirmed" -> Text(
                    tr(language, "Renovação cancelada · confirmação do Mercado Pago", "Renewal canceled · confirmed by Mercado Pago"),
                    fontSize = 12.sp,
                )
                "pending_reconciliation" -> Text(
                    tr(language, "Cancelamento em verificação. A renovação ainda não está confirmada como cancelada; atualize o status.", "Cancellation is being verified. Renewal is not yet confirmed as canceled; refresh the status."),
                    fontSize = 12.sp,
                )
            }
            // Cancel is offered only for a cancellable subscription that has a purchase id and no
            // cancellation already being verified.
            if (currentSubscription?.canCancel == true && currentSubscription.purchaseId != null &&
                currentSubscription.cancellationStatus != "pending_reconciliation"
            ) {
                OutlinedButton(
                    onClick = { cancellationPurchase = currentSubscription.purchaseId },
                    enabled = client.accountReady && !busy,
                ) { Text(tr(language, "Cancelar renovação", "Cancel renewal")) }
            }
            // Needs both the server-wide trial flag and this account's trialStatus "available".
            if (trialEnabled && currentSubscription?.trialStatus == "available") {
                Button(
                    onClick = { task {
                        // The server's snapshot replaces local state. A missing or invalid one
                        // fails as invalid_response and leaves the status unchanged.
                        subscription = withContext(Dispatchers.IO) { client.activateTrial() }
                    } },
                    enabled = !busy,
                ) { Text(tr(language, "Iniciar 14 dias grátis", "Start 14-day free trial")) }
            }
            OutlinedButton(
                onClick = { task {
                    // A manual refresh clears the checkout flag, so a later resume does not
                    // schedule another refresh.
                    awaitingCheckoutReturn = false
                    refreshSubscription()
                } },
                enabled = client.accountReady && !busy,
            ) { Text(tr(language, "Atualizar status", "Refresh status")) }
        }
        // Only opens the confirmation dialog. It is enabled only for a loaded subscription whose
        // canStartCheckout is true, so an unknown status keeps it disabled.
        Button(
            onClick = { confirmCheckout = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = client.ready && checkoutEnabled && !busy && subscription?.canStartCheckout == true,
        ) { Text(tr(language, "Continuar no Mercado Pago", "Continue to Mercado Pago")) }
        Text(
            tr(
                language,
                "Ao voltar do Mercado Pago, consultaremos o servidor. A leitura permanece pausada até você retomá-la.",
                "When you return from Mercado Pago, we will check the server. Offer reading stays paused until you resume it."
            ),
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The checkout flag is cleared on the click itself, outside task. Account and status
            // are cleared only after signOut succeeds; on failure, showError rereads the account
            // instead.
            TextButton(
                onClick = {
                    awaitingCheckoutReturn = false
                    task {
                        withContext(Dispatchers.IO) { client.signOut() }
                        account = null
                        subscription = null
                    }
                },
                enabled = !busy,
            ) {
                Text(tr(language, "Sair da conta", "Sign out"))
            }
            // Deletion is requested only after the dialog is confirmed.
            TextButton(onClick = { confirmDeletion = true }, enabled = client.accountReady && !busy) {
                Text(tr(language, "Solicitar exclusão", "Request deletion"))
            }
        }
    }
    TextButton(onClick = onPrivacy) {
        Text(tr(language, "Privacidade e seus dados", "Privacy and your data"))
    }
    Text(
        tr(
            language,
            "Suporte, cancelamento e exclusão: support@payments.example",
            "Support, cancellation and deletion: support@payments.example",
        ),
        fontSize = 12.sp,
    )
    // Shared progress bar for every task and for the startup load.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.isNotBlank()) Text(message, fontSize = 13.sp)

    if (confirmCheckout) {
        // Resolved on every composition while the dialog is shown, so the text follows the current
        // selection and formatter.
        val selectedPaidPlan = plans.first { it.id == selected }
        AlertDialog(
            onDismissRequest = { confirmCheckout = false },
            confirmButton = { TextButton(onClick = {
                confirmCheckout = false
                onPauseReading()
                task {
                    // The reading pause runs before this request, whether or not it succeeds.
                    // awaitingCheckoutReturn is set only after a URL comes back and before the
                    // view intent starts, so the resume on return triggers a refresh. A failed
                    // request leaves the flag unchanged.
                    val checkoutUrl = withContext(Dispatchers.IO) { client.checkout(selected) }
                    awaitingCheckoutReturn = true
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                }
            }) { Text(tr(language, "Confirmar plano", "Confirm plan")) } },
            dismissButton = { TextButton(onClick = { confirmCheckout = false }) { Text(tr(language, "Cancelar", "Cancel")) } },
            title = { Text(tr(language, "Confirmar plano", "Confirm plan")) },
            text = { Text(
                tr(
                    language,
                    "${planName(language, selectedPaidPlan.months)}: ${money.format(selectedPaidPlan.cents / 100.0)} ${cadence(language, selectedPaidPlan.months)}, com renovação automática. Confira os termos e o valor final no Mercado Pago antes de autorizar. Os dados do cartão são informados somente no Mercado Pago.",
                    "${planName(language, selectedPaidPlan.months)}: ${money.format(selectedPaidPlan.cents / 100.0)} ${cadence(language, selectedPaidPlan.months)}, with automatic renewal. Review the terms and final amount in Mercado Pago before authorizing. Enter card details only in Mercado Pago."
                )
            ) },
        )
    }
    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            confirmButton = { TextButton(onClick = {
                confirmDeletion = false
                task {
                    withContext(Dispatchers.IO) { client.requestDeletion() }
                    // Set after task cleared the message at its start, so the confirmation stays
                    // visible until the next operation.
                    message = tr(language, "Solicitação de exclusão registrada.", "Deletion request recorded.")
                }
            }) { Text(tr(language, "Solicitar exclusão", "Request deletion")) } },
            dismissButton = { TextButton(onClick = { confirmDeletion = false }) { Text(tr(language, "Cancelar", "Cancel")) } },
            title = { Text(tr(language, "Solicitar exclusão da conta?", "Request account deletion?")) },
            text = { Text(
                tr(
                    language,
                    "Sua solicitação será registrada para atendimento. Ela não cancela automaticamente uma assinatura ativa; o suporte deverá tratar a renovação e os registros financeiros antes de concluir a exclusão.",
                    "Your request will be recorded for support. It does not automatically cancel an active subscription; support must address renewal and financial records before completing deletion."
                )
            ) },
        )
    }
    // The dialog is shown while a purchase id is pending. let binds that id, so the confirm click
    // sends the id stored when Cancel renewal was pressed.
    cancellationPurchase?.let { purchaseId ->
        AlertDialog(
            onDismissRequest = { cancellationPurchase = null },
            confirmButton = { TextButton(onClick = {
                cancellationPurchase = null
                task {
                    // As with the trial, the server's snapshot replaces the status.
                    subscription = withContext(Dispatchers.IO) { client.cancelSubscription(purchaseId) }
                }
            }) { Text(tr(language, "Cancelar renovação", "Cancel renewal")) } },
            dismissButton = { TextButton(onClick = { cancellationPurchase = null }) {
                Text(tr(language, "Voltar", "Back"))
            } },
            title = { Text(tr(language, "Cancelar renovação?", "Cancel renewal?")) },
            text = { Text(
                tr(
                    language,
                    "Solicitaremos ao Mercado Pago o encerramento das próximas cobranças desta assinatura. O acesso já pago permanece até o fim do período, salvo reembolso ou estorno. Esta ação não solicita reembolso. Só exibiremos o cancelamento após confirmação do provedor.",
                    "We will ask Mercado Pago to stop future charges for this subscription. Paid access remains until the period ends unless refunded or charged back. This action does not request a refund. Cancellation is shown only after provider confirmation."
                )
            ) },
        )
    }
}

/**
 * Failure reason that errorText maps to the "cancellation could not be sent" text. It is matched
 * by value, like the other reasons.
 */
private const val CancellationEndpointMissing = "cancellation_not_sent"

// English text only for "en"; any other language gets the Portuguese text.
private fun tr(language: String, pt: String, en: String) = if (language == "en") en else pt

/**
 * Maps a PaymentFailure's reason to localized text. Any other exception, such as an
 * IllegalStateException from the catalog checks, or an unknown reason gets the fallback, which
 * warns against paying twice.
 */
private fun errorText(language: String, error: Throwable) =
    when ((error as? PaymentFailure)?.reason) {
        "purchase_closed" -> tr(language, "A compra anterior foi encerrada. Voc\u00ea pode selecionar o plano e continuar novamente.", "The previous purchase was closed. You can select a plan and continue again.")
        "stale_subscription" -> tr(language, "A assinatura mudou. Atualize o status e confira a assinatura antes de cancelar.", "The subscription changed. Refresh its status and review it before canceling.")
        "pending" -> tr(language, "A compra anterior ainda est\u00e1 sendo verificada. Atualize a assinatura antes de tentar outra compra.", "The previous purchase is still being checked. Refresh your subscription before trying another purchase.")
        "unavailable" -> tr(language, "O servi\u00e7o est\u00e1 indispon\u00edvel no momento. Tente atualizar novamente mais tarde.", "The service is currently unavailable. Try refreshing again later.")
        "trial_active" -> tr(language, "Seus dias gr\u00e1tis ainda est\u00e3o ativos. Nenhuma cobran\u00e7a foi iniciada. Atualize a assinatura para consultar o prazo.", "Your free trial is still active. No charge was started. Refresh your subscription to check the end date.")
        "paid_period_active" -> tr(language, "Voc\u00ea ainda tem acesso pago. Consulte a data de t\u00e9rmino antes de iniciar outra assinatura.", "Your paid access is still active. Check its end date before starting another subscription.")
        "subscription_exists" -> tr(language, "Voc\u00ea j\u00e1 possui uma assinatura ou uma solicita\u00e7\u00e3o de pagamento. Atualize o status antes de tentar novamente.", "You already have a subscription or payment request. Refresh its status before trying again.")
        CancellationEndpointMissing -> tr(language, "N\u00e3o foi poss\u00edvel enviar o cancelamento. Atualize a assinatura e tente novamente.", "The cancellation could not be sent. Refresh your subscription and try again.")
        "rate_limited" -> tr(language, "Aguarde antes de tentar novamente.", "Please wait before trying again.")
        "session_changed" -> tr(language, "A conta foi alterada ou desconectada. Atualize o status antes de continuar.", "The account changed or was signed out. Refresh its status before continuing.")
        "unauthorized" -> tr(language, "Entre novamente e confira o c\u00f3digo recebido no seu e-mail.", "Sign in again and check the code sent to your email.")
        else -> tr(language, "N\u00e3o foi poss\u00edvel confirmar a opera\u00e7\u00e3o. Confira a conex\u00e3o e atualize a assinatura; n\u00e3o repita o pagamento se j\u00e1 concluiu a compra.", "Could not confirm the operation. Check your connection and refresh the subscription; do not pay again if you already completed checkout.")
    }
