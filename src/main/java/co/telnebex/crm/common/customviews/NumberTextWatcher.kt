package co.telnebex.crm.common.customviews

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.math.BigInteger
import java.text.DecimalFormat

/**
 * Regroups the digits of [editText] with [pattern] as they are typed, e.g. "#,###" turns 1250000
 * into "1,250,000" (the grouping symbol follows the default locale). The cursor keeps its distance
 * from the end of the text.
 */
class NumberTextWatcher(private val editText: EditText, pattern: String) : TextWatcher {

    private val format = DecimalFormat(pattern)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        val digits = text.filter { it.isDigit() }
        val formatted = if (digits.isEmpty()) "" else format.format(BigInteger(digits))
        if (formatted == text) return
        val fromEnd = text.length - editText.selectionEnd.coerceAtLeast(0)
        editText.removeTextChangedListener(this)
        editText.setText(formatted)
        editText.setSelection((formatted.length - fromEnd).coerceIn(0, formatted.length))
        editText.addTextChangedListener(this)
    }
}
