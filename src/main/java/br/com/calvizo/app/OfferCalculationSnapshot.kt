package br.com.calvizo.app

import org.json.JSONObject

/**
 * A última oferta lida automaticamente, guardada como JSON em "capture_last_offer" para o app
 * mostrar na análise. readAt é o instante da leitura (ms de epoch); screenshot é o endereço (URI)
 * da imagem salva dessa oferta, quando houver.
 */
data class OfferCalculationSnapshot(
    val provider: String,
    val input: TripInput,
    val readAt: Long,
    val screenshot: String? = null,
) {
    fun encode(): String = JSONObject()
        .put("provider", provider)
        .put("fare", input.fare)
        .put("pickupKm", input.pickupKm)
        .put("rideKm", input.rideKm)
        .put("pickupMin", input.pickupMin)
        .put("rideMin", input.rideMin)
        .put("readAt", readAt)
        .apply { if (screenshot != null) put("screenshot", screenshot) }
        .toString()

    companion object {
        /** Null for a missing, blank or malformed value, so the app shows no last offer. */
        fun decode(json: String?): OfferCalculationSnapshot? {
            if (json.isNullOrBlank()) return null
            return try {
                val row = JSONObject(json)
                OfferCalculationSnapshot(
                    row.getString("provider"),
                    TripInput(
                        row.getDouble("fare"),
                        row.getDouble("pickupKm"),
                        row.getDouble("rideKm"),
                        row.getDouble("pickupMin"),
                        row.getDouble("rideMin"),
                    ),
                    row.getLong("readAt"),
                    row.optString("screenshot").ifBlank { null },
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
