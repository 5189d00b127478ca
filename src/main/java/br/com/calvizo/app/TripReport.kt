package br.com.calvizo.app

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One ride or offer: its grade, fare, distance, time, rates, cost and profit. History rows show
 * the values only; the analysed offer adds its saved image and what the grade means.
 * Texts are English when the locale's language is "en"; without a locale, the app's saved
 * language decides.
 */
@Composable
internal fun TripReport(
    result: TripResult,
    formatter: NumberFormat,
    expenseAvailable: Boolean,
    screenshot: String? = null,
    locale: Locale = Locale.forLanguageTag(AppLanguage.text(LocalContext.current, "pt-BR", "en")),
    showAnalysis: Boolean = true,
) {
    val language = if (locale.language == "en") "en" else "pt-BR"
    fun t(pt: String, en: String) = if (language == "en") en else pt
    val gradeColor = when (result.grade) {
        "BOA" -> Green
        "ATENÇÃO" -> Color(0xFFE0A000)
        "RUIM" -> Color(0xFFD93A3F)
        else -> Muted
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(DisplayPreferences.gradeLabel(result.grade, language), color = gradeColor, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.weight(1f))
        Text(reais(formatter, result.fare), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
    }
    // History rows carry the completion time in epoch milliseconds, shown in the device's zone.
    result.completedAt?.let {
        Text(
            t("Concluída em ", "Completed on ") + Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
            color = Muted,
            fontSize = 12.sp,
        )
    }
    Text(
        "${String.format(locale, "%.1f", result.totalKm)} km · ${String.format(locale, "%.0f", result.totalMin)} min · " +
            "${t("R$/km", "BRL/km")} ${reais(formatter, result.perKm)} · ${t("R$/hora", "BRL/hour")} ${reais(formatter, result.perHour)}",
        fontSize = 13.sp,
    )
    // Without a cost per km the cost and profit are unknown, not zero.
    Text(
        t("Custo ", "Cost ") + (if (expenseAvailable) reais(formatter, result.estimatedCost) else "—") +
            t(" · Lucro ", " · Profit ") + (if (expenseAvailable) reais(formatter, result.estimatedBalance) else "—"),
        color = Muted,
        fontSize = 12.sp,
    )
    // The JPG saved for this offer (OfferCalculationSnapshot.screenshot), read at a quarter of its
    // size. An image the user has since deleted or cannot be read simply is not shown.
    val context = LocalContext.current
    val image = remember(screenshot) {
        screenshot?.let { uri ->
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(uri))?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
                }
            }.getOrNull()
        }
    }
    if (image != null) {
        Image(image.asImageBitmap(), t("Imagem da oferta", "Offer image"), Modifier.fillMaxWidth().heightIn(max = 240.dp))
    }
    if (showAnalysis) {
        // Same thresholds as TripCalculator: the weaker of the two ratios to the minimums decides.
        Text(
            when (result.grade) {
                "BOA" -> t("Atende aos seus mínimos de R$/km e R$/hora.", "Meets your BRL/km and BRL/hour minimums.")
                "ATENÇÃO" -> t("Entre 80% e 100% do seu mínimo: decisão do motorista.", "Between 80% and 100% of your minimum: your decision.")
                "RUIM" -> t("Abaixo de 80% do seu mínimo de R$/km ou R$/hora.", "Below 80% of your BRL/km or BRL/hour minimum.")
                else -> t("Defina seus critérios no Perfil para classificar.", "Set your criteria in Profile to grade offers.")
            },
            fontSize = 12.sp,
        )
        if (expenseAvailable && result.fare > 0.0) {
            Text(
                t("Lucro estimado: ", "Estimated profit: ") + "${String.format(locale, "%.0f", result.estimatedBalance / result.fare * 100.0)}% " + t("do valor", "of the fare"),
                color = if (result.estimatedBalance >= 0.0) Green else Color(0xFFD93A3F),
                fontSize = 12.sp,
            )
        }
    }
}
