/*
 * Kotlin model of the parameters reply; every property has a default value, so absent keys give an
 * empty row list or empty text, and iValor stays text even when it holds a number.
 */
package com.renvatro.android.smartpanicsNG.domain.model

/** Reply of the parameters search: {"rows":[{"codigo":"DISTANCIAESTOYAQUI","iValor":"200"}]}. */
class ParameterResult(val rows: List<Row> = emptyList()) {
    class Row(val codigo: String = "", val iValor: String = "")
}
