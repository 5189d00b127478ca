package br.com.calvizo.app

/**
 * Reconstrói uma oferta apenas a partir das linhas de texto da janela informada.
 * Todo texto passa pelo mesmo leitor compartilhado usado pelo OCR.
 */
object AccessibleOfferText {
    const val MAX_NODES = 400
    const val MAX_DEPTH = 24

    /**
     * Returns null for an unknown package, a negative window id, empty bounds, more than 400
     * lines, any line over 2,000 chars, or over 40,000 chars in total.
     */
    fun read(snapshot: AccessibleOfferSnapshot): LiveOffer? {
        val provider = OfferOrigin.providerForPackage(snapshot.window.packageName) ?: return null
        if (snapshot.window.windowId < 0 || snapshot.right <= snapshot.left ||
            snapshot.bottom <= snapshot.top || snapshot.lines.size > MAX_NODES ||
            snapshot.lines.any { it.text.length > 2_000 } ||
            snapshot.lines.sumOf { it.text.length } > 40_000) return null

        // Mantém só linhas não vazias, de uma linha, com área válida e dentro dos limites da janela.
        // O leitor compartilhado precisa concluir a leitura e o provedor precisa bater com o pacote.
        val reading = OfferCardReader.read(snapshot.lines.filter { line ->
            line.text.isNotBlank() &&
                '\n' !in line.text && '\r' !in line.text &&
                line.right > line.left && line.bottom > line.top &&
                line.left >= snapshot.left && line.top >= snapshot.top &&
                line.right <= snapshot.right && line.bottom <= snapshot.bottom
        }.distinct())
        return reading.offer?.takeIf { reading.status == CardReadStatus.READY && it.provider == provider }
    }
}
