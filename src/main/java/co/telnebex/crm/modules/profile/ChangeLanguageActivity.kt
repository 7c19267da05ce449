/*
 * Shows a two-option language picker and applies the chosen language. onCreate reads the default
 * Locale's language and ticks the matching row. Each row's click handler first updates the tick
 * marks and then calls setLanguage. setLanguage stores the code, passes it to LocaleHelper,
 * recreates the activity and broadcasts LocaleHelper.INTENT_CHANGE_LANGUAGE.
 */
package co.telnebex.crm.modules.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import co.telnebex.crm.R
import co.telnebex.crm.helpers.LocaleHelper
import co.telnebex.crm.modules.base.BaseActivity

import java.util.Locale

class ChangeLanguageActivity : BaseActivity() {

    /**
     * Holds the language code last applied, starting from the device's default locale.
     */
    private var currLanguage: String? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ChangeLanguageActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        initActionBar(findViewById<Toolbar>(R.id.toolbar), getString(R.string.change_language))

        currLanguage = Locale.getDefault().language
        initLayoutLanguage(currLanguage.toString())

        findViewById<LinearLayout>(R.id.layout_in_lang).setOnClickListener {
            initLayoutLanguage(LocaleHelper.LANGUAGE_INDONESIAN)
            setLanguage(LocaleHelper.LANGUAGE_INDONESIAN)
        }

        findViewById<LinearLayout>(R.id.layout_en_lang).setOnClickListener {
            initLayoutLanguage(LocaleHelper.LANGUAGE_ENGLISH)
            setLanguage(LocaleHelper.LANGUAGE_ENGLISH)
        }
    }

    /**
     * Both check marks are hidden first, so at most one is visible; a code matching neither
     * constant, such as "fr", leaves both hidden.
     */
    private fun initLayoutLanguage(language: String) {
        findViewById<ImageView>(R.id.imgEnChecked).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imgInChecked).visibility = View.INVISIBLE
        if (language == LocaleHelper.LANGUAGE_ENGLISH) {
            findViewById<ImageView>(R.id.imgEnChecked).visibility = View.VISIBLE
        } else if (language == LocaleHelper.LANGUAGE_INDONESIAN) {
            findViewById<ImageView>(R.id.imgInChecked).visibility = View.VISIBLE
        }
    }

    /**
     * recreate() only schedules the restart, so the broadcast and toast below still run on this
     * instance with the new locale already set.
     */
    private fun setLanguage(language: String) {
        currLanguage = language

        LocaleHelper.setLocale(this, language)
        recreate()
        sendBroadcast(Intent(LocaleHelper.INTENT_CHANGE_LANGUAGE))
        Toast.makeText(this, getString(R.string.change_language_succeed), Toast.LENGTH_SHORT).show()
    }
}
