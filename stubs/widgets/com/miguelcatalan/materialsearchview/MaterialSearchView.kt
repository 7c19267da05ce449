// A small stand-in for the MaterialSearchView widget of the library of that name, which no
// registry here serves. It holds only what the app calls: a one-line search field shown over the
// toolbar while open, whose IME search action (or enter) submits the typed text.
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout

class MaterialSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
    }

    private val searchText = EditText(context)
    private var queryTextListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null

    var isSearchOpen = false
        private set

    init {
        // The field's hint comes from the layout's android:hint, if any.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint))
        searchText.hint = a.getText(0)
        a.recycle()
        searchText.inputType = InputType.TYPE_CLASS_TEXT
        searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchText.setSingleLine()
        searchText.setBackgroundColor(Color.WHITE)
        searchText.setTextColor(Color.BLACK)
        searchText.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                if (event == null || event.action == KeyEvent.ACTION_DOWN) submitQuery()
                true
            } else {
                false
            }
        }
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                queryTextListener?.onQueryTextChange(s?.toString() ?: "")
            }
        })
        addView(searchText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL))
        setBackgroundColor(Color.WHITE)
        visibility = GONE
    }

    /** Clicking the item opens the search. */
    fun setMenuItem(menuItem: MenuItem) {
        menuItem.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        queryTextListener = listener
    }

    fun setOnSearchViewListener(listener: SearchViewListener?) {
        searchViewListener = listener
    }

    fun setQuery(query: CharSequence?, submit: Boolean) {
        searchText.setText(query)
        searchText.setSelection(searchText.length())
        if (submit) submitQuery()
    }

    private fun showSearch() {
        if (isSearchOpen) return
        isSearchOpen = true
        visibility = VISIBLE
        bringToFront()
        searchText.requestFocus()
        inputMethodManager().showSoftInput(searchText, 0)
        searchViewListener?.onSearchViewShown()
    }

    fun closeSearch() {
        if (!isSearchOpen) return
        isSearchOpen = false
        searchText.text = null
        searchText.clearFocus()
        inputMethodManager().hideSoftInputFromWindow(searchText.windowToken, 0)
        visibility = GONE
        searchViewListener?.onSearchViewClosed()
    }

    /** A listener that does not handle the query leaves the search to close itself. */
    private fun submitQuery() {
        val handled = queryTextListener?.onQueryTextSubmit(searchText.text.toString()) ?: false
        if (!handled) closeSearch()
    }

    private fun inputMethodManager() =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
