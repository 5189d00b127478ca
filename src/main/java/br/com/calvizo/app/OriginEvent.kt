/*
 * Records one activity change of a package, with its millisecond timestamp and kind.
 */
package br.com.calvizo.app

data class OriginEvent(
    val packageName: String,
    val activity: String?,
    val atMs: Long,
    val kind: OriginEventKind
)
