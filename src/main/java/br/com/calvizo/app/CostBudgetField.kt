package br.com.calvizo.app

/**
 * Campo do orçamento de custos, com rótulo em português (`pt`) e em inglês
 * (`en`) na mesma entrada, e o período ([CostPeriod]) em que o valor é informado.
 */
data class CostBudgetField(
  val id: String,
  val pt: String,
  val en: String,
  val period: CostPeriod,
)
