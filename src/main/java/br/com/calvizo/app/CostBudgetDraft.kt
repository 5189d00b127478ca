package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * The operator's working copy of the budget form. Field VALUES stay as the operator typed them,
 * and the extra expenses are an editable list of named items. Persisted as one versioned blob.
 */
data class CostBudgetDraft(
    val fields: Map<String, String> = emptyMap(),
    val extras: List<ExtraCostDraft> = emptyList(),
) {
    /** The stored value of one field, or empty when never typed. */
    fun value(id: String): String = fields[id].orEmpty()

    /**
     * The interpreted, still-editable numbers. Blank optional fields mean zero; an UNPARSEABLE
     * value yields null instead of pricing part of the costs at zero.
     */
    fun input(): CostBudgetInput? {
        // Kilometres, days and hours are required: a blank value makes the whole input null.
        val km = inputNumber(value("km"), required = true) ?: return null
        val days = inputNumber(value("days"), required = true) ?: return null
        val hours = inputNumber(value("hours"), required = true) ?: return null
        // Fuel price and efficiency may be blank and then read as zero.
        val fuel = inputNumber(value("fuel")) ?: return null
        val consumption = inputNumber(value("efficiency")) ?: return null
        val expenses = mutableListOf<BudgetExpense>()
        for (field in costFields) {
            // Each fixed field's expense is named by its id, and its value is looked up by that
            // id.
            expenses += BudgetExpense(field.id, inputNumber(value(field.id)) ?: return null, field.period)
        }
        for (extra in extras) {
            // A blank extra counts as zero, and a zero-amount extra may stay nameless.
            val amount = inputNumber(extra.value) ?: return null
            // A positive amount without a name is rejected.
            if (amount > 0.0 && extra.name.isBlank()) return null
            expenses += BudgetExpense(extra.name, amount, extra.period)
        }
        return CostBudgetInput(km, days, hours, fuel, consumption, expenses)
    }

    /** Compact versioned JSON blob. */
    fun encode(): String = JSONObject()
        .put("version", 1)
        .put("fields", JSONObject(fields))
        .put("extras", JSONArray().apply {
            // The period is stored by its enum name. decode() reads it back with valueOf(), so
            // renaming a CostPeriod constant empties old drafts.
            extras.forEach {
                put(JSONObject().put("name", it.name).put("value", it.value).put("period", it.period.name))
            }
        })
        .toString()

    companion object {
        /** A blank is zero unless required; anything else must read as a number. */
        private fun inputNumber(raw: String, required: Boolean = false): Double? = when {
            // Comma and dot both act as the decimal mark, so " 12,5 " reads as 12.5. "1.234,5"
            // becomes "1.234.5", which does not parse and yields null. Negative numbers parse
            // here.
            raw.isBlank() -> if (required) null else 0.0
            else -> raw.trim().replace(',', '.').toDoubleOrNull()
        }

        /** A missing or corrupted blob degrades to an empty form. */
        fun decode(raw: String?): CostBudgetDraft = runCatching {
            // runCatching is inline, so this return leaves decode() directly with an empty form.
            if (raw == null) return CostBudgetDraft()
            val root = JSONObject(raw)
            // A missing "fields" object throws, and the whole draft falls back to empty.
            val fieldsJson = root.getJSONObject("fields")
            // Only the first 20 extras are read. Any others are dropped.
            CostBudgetDraft(
                fields = fieldsJson.keys().asSequence().associateWith { fieldsJson.getString(it) },
                // Bounded: a corrupted blob cannot balloon the form.
                extras = root.optJSONArray("extras")?.let { array ->
                    (0 until minOf(array.length(), 20)).map { i ->
                        val item = array.getJSONObject(i)
                        // One malformed extra, such as a missing key or unknown period, discards
                        // the entire draft, not just that item.
                        ExtraCostDraft(
                            item.getString("name"),
                            item.getString("value"),
                            CostPeriod.valueOf(item.getString("period")),
                        )
                    }
                }.orEmpty(),
            )
        }.getOrDefault(CostBudgetDraft())

        /**
         * The fixed cost fields, labelled in Portuguese with an English alongside. Each carries
         * its period.
         */
        val costFields = listOf(
            CostBudgetField("ipva", "IPVA · R$/ano", "IPVA tax · BRL/year", CostPeriod.YEAR),
            CostBudgetField("insurance", "Seguro · R$/ano", "Insurance · BRL/year", CostPeriod.YEAR),
            CostBudgetField(
                "licensing",
                "Licenciamento · R$/ano",
                "Vehicle licensing · BRL/year",
                CostPeriod.YEAR,
            ),
            CostBudgetField(
                "tyres",
                "Pneus · reserva R$/ano",
                "Tyres · reserve BRL/year",
                CostPeriod.YEAR,
            ),
            CostBudgetField(
                "maintenance",
                "Manutenção · reserva R$/ano",
                "Maintenance · reserve BRL/year",
                CostPeriod.YEAR,
            ),
            CostBudgetField(
                "depreciation",
                "Depreciação · R$/ano",
                "Depreciation · BRL/year",
                CostPeriod.YEAR,
            ),
            CostBudgetField(
                "meals",
                "Refeições de trabalho · R$/dia",
                "Work meals · BRL/work day",
                CostPeriod.WORK_DAY,
            ),
            CostBudgetField(
                "internet",
                "Internet de trabalho · R$/mês",
                "Work internet · BRL/month",
                CostPeriod.MONTH,
            ),
            CostBudgetField("washing", "Lavagem · R$/mês", "Car washing · BRL/month", CostPeriod.MONTH),
            CostBudgetField("rental", "Aluguel do veículo · R$/mês", "Vehicle rental · BRL/month", CostPeriod.MONTH),
        )
    }
}
