/*
 * Stores which version of the reading notice was accepted, and from that and a reading flag
 * decides whether reading may proceed.
 */
package br.com.calvizo.app

import android.content.Context

object ReadingDisclosure {
    const val PREF_VERSION = "reading_disclosure_version"
    const val CURRENT_VERSION = 3

    /**
     * A missing value reads as 0, and any stored version other than CURRENT_VERSION counts as not
     * accepted, so raising the constant requires acceptance again.
     */
    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
            .getInt(PREF_VERSION, 0) == CURRENT_VERSION

    fun accept(context: Context) {
        context.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
            .edit().putInt(PREF_VERSION, CURRENT_VERSION).apply()
    }

    /** True only when the current notice is accepted and reading is enabled. */
    fun canRead(context: Context): Boolean =
        isAccepted(context) &&
            context.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
                .getBoolean("reading_enabled", true)
}
