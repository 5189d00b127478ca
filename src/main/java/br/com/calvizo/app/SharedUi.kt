package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Secondary text colour of the app's pages: hints, labels and dates. */
internal val Muted = Color(0xFF6B7C82)

/** The app's green: good grades, gross totals and confirmations. */
internal val Green = Color(0xFF14A653)

/** A full-width Material 3 card whose content is laid out in a padded column. */
@Composable
internal fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Page and section heading. */
@Composable
internal fun Title(text: String) {
    Text(text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
}

/** One figure with its label above it, in a small card; rows of KPIs share the width by weight. */
@Composable
internal fun KPI(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(label, color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        }
    }
}

/** The page's main action: a full-width filled green button. */
@Composable
internal fun SolidButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Explanatory small print; muted 12 sp unless the caller chooses otherwise. */
@Composable
internal fun HelpText(text: String, color: Color = Muted, fontSize: TextUnit = 12.sp) {
    Text(text, color = color, fontSize = fontSize)
}

/** The pages' locale: "en" is US English, any other language Brazilian Portuguese. */
internal fun displayLocaleFor(language: String): Locale = if (language == "en") Locale.US else Locale.forLanguageTag("pt-BR")

/** Brazilian reais in the language's format; the locale only decides separators and where the symbol goes. */
internal fun currencyFormatterFor(language: String): NumberFormat =
    NumberFormat.getCurrencyInstance(displayLocaleFor(language)).apply { currency = Currency.getInstance("BRL") }

/** Amount in the shared currency formatter, e.g. "R$ 12,50". */
internal fun reais(formatter: NumberFormat, value: Double): String = formatter.format(value)

internal fun RYDAVOAppReais(formatter: NumberFormat, value: Double): String = reais(formatter, value)

/** Only the exact value "en" selects English; any other stored language shows Portuguese. */
internal fun localized(language: MutableState<String>, pt: String, en: String): String = if (language.value == "en") en else pt

internal fun RYDAVOAppLocalized(language: MutableState<String>, pt: String, en: String): String = localized(language, pt, en)

/** Saves one display choice (model, font style, card colour) under its preference key. */
internal fun configure(prefs: SharedPreferences, key: String, value: String) {
    prefs.edit().putString(key, value).apply()
}

internal fun RYDAVOAppConfigure(prefs: SharedPreferences, key: String, value: String) = configure(prefs, key, value)

/** A font style chip's label, written in the weight it names; the language is the app's saved one. */
@Composable
internal fun fontStyleLabel(style: String) {
    val context = LocalContext.current
    when (style) {
        "regular" -> Text(AppLanguage.text(context, "Normal", "Regular"), fontWeight = FontWeight.Normal)
        "semibold" -> Text(AppLanguage.text(context, "Seminegrito", "Semibold"), fontWeight = FontWeight.SemiBold)
        "bold" -> Text(AppLanguage.text(context, "Negrito", "Bold"), fontWeight = FontWeight.Bold)
        else -> Text(style)
    }
}

/** Label of the card duration field (OfferDisplayDuration accepts any whole number above zero). */
@Composable
internal fun DurationFieldLabel(language: MutableState<String>) {
    Text(localized(language, "Tempo do cartão na tela · segundos", "Card time on screen · seconds"))
}

@Composable
internal fun GreenTestLabel(language: MutableState<String>) {
    Text(localized(language, "Testar som verde", "Test green sound"))
}

@Composable
internal fun RedTestLabel(language: MutableState<String>) {
    Text(localized(language, "Testar som vermelho", "Test red sound"))
}

/** Label of RydavoAppOfferContent's button to the profile, where the cost per km is set. */
internal class RydavoAppButtonContent(private val language: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(localized(language, "Abrir Perfil", "Open Profile"))
    }
}

/** Text of the cost budget editor: only "en" selects English. */
internal fun costBudgetEditorT(language: String, pt: String, en: String): String = if (language == "en") en else pt

internal fun costBudgetEditorMoney(formatter: NumberFormat, value: Double): String = reais(formatter, value)
