/*
 * Supplies a bounded random integer and a rupiah currency string built on the default locale's
 * currency format.
 */
package co.telnebex.crm.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Random

object NumberUtils {
    fun getRandomNumber(min: Int, max: Int): Int {
        // Both bounds are inclusive, because nextInt(max - min + 1) gives 0 to max - min; min 3
        // and max 5 yields 3, 4 or 5.
        return Random().nextInt((max - min) + 1) + min
    }

    fun toRupiahFormat(amount: String): String {
        var rupiah: String = ""
        val kursIndonesia: DecimalFormat = DecimalFormat.getCurrencyInstance() as DecimalFormat
        val formatRp = DecimalFormatSymbols()
        formatRp.currencySymbol = "Rp."
        formatRp.monetaryDecimalSeparator = '.'
        formatRp.decimalSeparator = '.'
        kursIndonesia.decimalFormatSymbols = formatRp
        try {
            // Non-numeric input throws here and leaves the result empty.
            rupiah = kursIndonesia.format(amount.toDouble())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rupiah
    }
}
