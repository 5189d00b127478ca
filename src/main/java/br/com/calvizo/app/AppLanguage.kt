/*
 * Picks the English or Portuguese text from the stored ui_language preference, defaulting to
 * Portuguese.
 */
package br.com.calvizo.app

import android.content.Context

object AppLanguage {
    fun text(context: Context, pt: String, en: String): String =
        if (context.getSharedPreferences("rydavo", Context.MODE_PRIVATE).getString("ui_language", "pt") == "en") en else pt
}
