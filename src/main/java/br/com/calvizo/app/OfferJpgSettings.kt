/*
 * Shows a settings card for saving offers automatically as JPGs, backed by the "rydavo"
 * SharedPreferences file. The switch never sets its own state: it writes the "offer_jpg_auto_save"
 * preference, and a registered change listener copies the stored value back into `enabled`. On
 * devices below Android Q it first asks for WRITE_EXTERNAL_STORAGE if that permission is missing.
 * A change to any key starting with "offer_jpg_" increments `revision`, and that recreates the
 * stats block so it reads the count, status and last platform again. All labels pass through
 * `text` to pick Portuguese or English.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

@Composable
fun OfferJpgSettings(language: String) {
    val context = LocalContext.current
    // Remembered so the same preferences object stays across recompositions, which also keeps the
    // DisposableEffect below from restarting.
    val preferences = remember { context.getSharedPreferences("rydavo", Context.MODE_PRIVATE) }
    var enabled by remember {
        // Read only on first composition; later changes reach `enabled` only through the listener.
        mutableStateOf(preferences.getBoolean("offer_jpg_auto_save", false))
    }
    // Set to true only by the permission result callback, and cleared whenever the switch changes
    // without needing a prompt.
    var permissionDenied by remember { mutableStateOf(false) }
    // Used only as the `key` of the stats block, so each increment rebuilds that block.
    var revision by remember { mutableIntStateOf(0) }
    // Registers the listener once per preferences object and unregisters it when the card leaves
    // composition, so it stops writing to this state afterwards.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "offer_jpg_auto_save" ->
                    enabled = preferences.getBoolean(key, false)
            }
            // The key may be null, and the safe call treats null as no match.
            if (key?.startsWith("offer_jpg_") == true) {
                // For example, a write to "offer_jpg_saved_count" moves revision from 0 to 1, and
                // the stats block then reads the new count.
                revision++
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // The result is written straight to the preference: a grant turns saving on, and a denial
    // stores false and shows the denial message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionDenied = !granted
        // This write fires the listener, which updates `enabled` and `revision`.
        preferences.edit().putBoolean("offer_jpg_auto_save", granted).apply()
    }

    CardBox {
        Text(text(language, "Ofertas em JPG", "Offer JPGs"), fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text(language, "Salvar ofertas automaticamente em JPG", "Automatically save offers as JPG"),
                modifier = Modifier.weight(1f),
            )
            // A prompt is needed only when turning the switch on, below API Q, with the permission
            // not yet granted; turning it off never prompts.
            Switch(
                checked = enabled,
                onCheckedChange = { requested ->
                    val needsPermission = requested &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ) != PackageManager.PERMISSION_GRANTED
                    if (needsPermission) {
                        // Nothing is written here; the preference changes only in the launcher
                        // callback.
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else {
                        permissionDenied = false
                        // apply() writes asynchronously, so the switch changes position once the
                        // listener runs, not at this line.
                        preferences.edit()
                            .putBoolean("offer_jpg_auto_save", requested)
                            .apply()
                    }
                },
            )
        }
        Text(
            if (enabled) {
                text(
                    language,
                    "Ativado · uma JPG por nova oferta confirmada",
                    "Enabled · one JPG per newly confirmed offer",
                )
            } else {
                text(language, "Desativado", "Disabled")
            },
            fontSize = 12.sp,
        )
        Text(
            text(language, "Pastas em Imagens:", "Folders in Pictures:"),
            fontSize = 12.sp,
        )
        Text("RYDAVO/Ofertas/Uber", fontSize = 12.sp)
        Text("RYDAVO/Ofertas/99", fontSize = 12.sp)
        Text(
            text(
                language,
                "Sem confirmação por oferta. JPGs locais podem conter endereços visíveis.",
                "No confirmation per offer. Local JPGs may contain visible addresses.",
            ),
            fontSize = 12.sp,
        )
        HelpText(
            text(
                language,
                "As pastas são criadas na primeira oferta salva de cada plataforma. Requer leitura autorizada e oferta reconhecida na Uber/99. O RYDAVO não envia as JPGs. Desativar interrompe novos salvamentos, sem apagar fotos existentes.",
                "Folders are created with the first saved offer from each platform. Requires authorized reading and a recognized Uber/99 offer. RYDAVO does not upload JPGs. Turning this off stops new saves without deleting existing photos.",
            ),
        )
        // Stays visible until a later toggle goes through the no-permission path.
        if (permissionDenied) {
            Text(
                text(
                    language,
                    "Permissão de armazenamento não concedida. O salvamento continua desativado.",
                    "Storage permission not granted. Saving remains off.",
                ),
                fontSize = 12.sp,
            )
        }
        // Re-read the stored stats whenever an offer_jpg_ preference changes.
        key(revision) {
            // Defaults to 0 when no save has been recorded.
            val saved = preferences.getLong("offer_jpg_saved_count", 0L)
            Text(
                text(language, "Ofertas salvas: $saved", "Saved offers: $saved"),
                fontSize = 12.sp,
            )
            // A "FAILED" status takes precedence, so the last platform is shown only when the
            // status is not "FAILED" and the count is above zero.
            if (preferences.getString("offer_jpg_status", null) == "FAILED") {
                Text(
                    text(
                        language,
                        "O último salvamento falhou. Confira espaço e permissão de armazenamento.",
                        "The last save failed. Check free space and storage permission.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            } else if (saved > 0L) {
                // Defaults to "", so the label shows no platform if none was stored.
                val provider = preferences.getString("offer_jpg_last_provider", "")
                Text(
                    text(language, "Última plataforma: $provider", "Last platform: $provider"),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Any value other than "en" gets Portuguese, for example "es" or an empty string.
 */
private fun text(language: String, pt: String, en: String): String = if (language == "en") en else pt
