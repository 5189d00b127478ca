package br.com.calvizo.app

import androidx.compose.runtime.MutableState

/**
 * Reason value compared with PaymentFailure.reason in errorText; a failure gets the cancellation
 * text only when its reason is exactly this string.
 */
private const val CancellationEndpointMissing = "cancellation_not_sent"

// English text only for "en"; any other language gets the Portuguese text.
private fun tr(language: String, pt: String, en: String) = if (language == "en") en else pt

/**
 * Only 1 and 6 are matched; any other count, including 12, 0 or a negative number, is named as the
 * yearly plan.
 */
private fun planName(language: String, months: Int) = when (months) {
    1 -> tr(language, "Mensal", "Monthly")
    6 -> tr(language, "Semestral", "6 months")
    else -> tr(language, "Anual", "Yearly")
}

/**
 * Same fallback as planName, so a new plan length must be added to both functions to keep its name
 * and cadence in step.
 */
private fun cadence(language: String, months: Int) = when (months) {
    1 -> tr(language, "a cada m\u00eas", "every month")
    6 -> tr(language, "a cada 6 meses", "every 6 months")
    else -> tr(language, "a cada ano", "every year")
}

/**
 * Errors that are not a PaymentFailure, or whose reason is null or unlisted, get the generic text,
 * which warns against paying again because the outcome is unknown.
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

// An unauthorized failure drops the local session, the account and the subscription before the message is shown.
private fun showError(client: PaymentsClient, account: MutableState<String?>, subscription: MutableState<PaymentAccountState?>, language: String, message: MutableState<String>, error: Throwable) { if ((error as? PaymentFailure)?.reason == "unauthorized") { client.forgetLocalSession(); account.value = null; subscription.value = null }
    message.value = errorText(language, error)
}
