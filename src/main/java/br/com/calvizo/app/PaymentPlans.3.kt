package br.com.calvizo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PaymentPlans(
    activity: MainActivity,
    language: String,
    onPauseReading: () -> Unit,
    onPrivacy: () -> Unit
) {
    val client = remember { PaymentsClient(activity) }
    val scope = rememberCoroutineScope()
    var account by remember { mutableStateOf(client.email()) }
    var subscription by remember { mutableStateOf<PaymentAccountState?>(null) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var awaitingCheckoutReturn by remember { mutableStateOf(false) }

    fun showError(error: Throwable) {
        account = client.email()
        // With no signed-in e-mail, a previously loaded subscription is no longer shown.
        if (account.isEmpty()) subscription = null
        message = error.localizedMessage ?: if (language == "en")
            "Something went wrong."
        else
            "Algo deu errado."
    }

    // Runs one billing call at a time; failures other than cancellation are shown to the user.
    fun task(block: suspend () -> Unit) {
        // Calls made while busy are dropped, not queued.
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope can stop the coroutine; otherwise leaving
                // the screen would show an error message.
                throw error
            } catch (error: Exception) {
                showError(error)
            } finally {
                busy = false
            }
        }
    }

    // Clears the shown subscription, reloads it off the main thread and syncs the account e-mail.
    suspend fun refreshSubscription() {
        // The old plan is hidden while loading; if the load throws, it stays null.
        subscription = null
        subscription = withContext(Dispatchers.IO) { client.subscription() }
        account = client.email()
    }

    // rememberUpdatedState lets the observer, which is registered once, always call the latest
    // lambda and read current state without re-registering.
    val onResume by rememberUpdatedState {
        if (awaitingCheckoutReturn) {
            // The flag is cleared first so a later resume does not start a second reload, even if
            // task drops this one because another call is running.
            awaitingCheckoutReturn = false
            task { refreshSubscription() }
        }
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onResume()
        }
        activity.lifecycle.addObserver(observer)
        // Removing the observer keeps the activity from calling into a disposed composition.
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Text(
            if (language == "en")
                "Choose your plan"
            else
                "Escolha seu plano"
        )
        Text(
            if (language == "en")
                "Add reading sessions or unlock the full password-sharing mode."
            else
                "Adicione tempo de leitura ou libere o ajudar uns aos outros completo."
        )
        Button(
            onClick = {
                task {
                    // A manual refresh also covers any pending checkout return, so the next resume
                    // does not reload again.
                    awaitingCheckoutReturn = false
                    refreshSubscription()
                }
            },
            enabled = !busy
        ) {
            Text(if (language == "en") "Refresh" else "Atualizar")
        }
        if (message.isNotEmpty()) Text(message)
        TextButton(onClick = onPauseReading) {
            Text(if (language == "en") "Back" else "Voltar")
        }
        TextButton(onClick = onPrivacy) {
            Text(if (language == "en") "Privacy" else "Privacidade")
        }
    }
}
