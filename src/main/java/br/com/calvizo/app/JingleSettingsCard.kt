package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Wraps the shared settings state (language, jingle toggles and volume, notice, audio) so
 * JingleSettingsContent can be used as a Column body. The same state objects are passed on, so
 * edits inside update the caller.
 */
class JingleSettingsCard(
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
    private val languageChoice: MutableState<String>,
    private val greenJingle: MutableState<Boolean>,
    private val jingleVolume: MutableIntState,
    private val notice: MutableState<String>,
    private val audioEnabled: MutableState<Boolean>,
    private val redJingle: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        // CardBox gives this section the same card frame as the others.
        CardBox {
            JingleSettingsContent(
                activity = activity,
                prefs = prefs,
                languageChoice = languageChoice,
                greenJingle = greenJingle,
                jingleVolume = jingleVolume,
                notice = notice,
                audioEnabled = audioEnabled,
                redJingle = redJingle,
            )(this)
        }
    }
}
