package br.com.calvizo.app

/** Uma linha de texto lida na tela, com sua caixa em pixels (left/top inclusivos, right/bottom exclusivos). */
data class OfferOcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
