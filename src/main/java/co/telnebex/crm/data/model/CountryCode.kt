package co.telnebex.crm.data.model

/**
 * One row of the country-code picker: the dial prefix with its "+" (for example "+62") and the
 * country's name.
 */
class CountryCode {
    var code: String? = null
    var name: String? = null
}
