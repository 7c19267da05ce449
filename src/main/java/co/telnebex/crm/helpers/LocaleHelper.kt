/*
 * Keeps the app's chosen language in default shared preferences and applies it to resources.
 * onAttach reads the stored language, falling back to a given or the JVM default, and hands it to
 * setLocale, which records it in LocalData, persists it, sets the JVM default Locale and updates
 * the context's configuration. On API 24 and up a new configuration context is returned; below
 * that the old context is updated in place and returned. The last four functions read or set a
 * Configuration's locale per API level.
 */
package co.telnebex.crm.helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.preference.PreferenceManager
import co.telnebex.crm.data.LocalData
import java.util.Locale

object LocaleHelper {
    val LANGUAGE_INDONESIAN = "in"
    val LANGUAGE_ENGLISH = "en"
    val INTENT_CHANGE_LANGUAGE = "co.telnebex.crm.language.changed"
    val INTENT_NEW_NOTIFICATION = "co.telnebex.crm.new.notification"

    fun onAttach(context: Context): Context {
        val lang = getPersistedData(context, Locale.getDefault().language)
        return setLocale(context, lang)
    }

    fun onAttach(context: Context, defaultLanguage: String): Context {
        val lang = getPersistedData(context, defaultLanguage)
        return setLocale(context, lang)
    }

    fun getLanguage(context: Context): String? {
        return getPersistedData(context, Locale.getDefault().language)
    }

    fun setDefaultLanguage(context: Context) {
        val language = Locale.getDefault().language
        // Prefers the language held in LocalData, else the JVM default, and stores it again
        // through setLocale.
        setLocale(
            context,
            if (LocalData.defaultLanguage != null) LocalData.defaultLanguage.toString() else language
        )
    }

    fun setLocale(context: Context, language: String?): Context {
        // Callers must pass a non-null language: the !! calls below throw on null.
        LocalData.defaultLanguage = language.toString()
        persist(context, language)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) updateResources(
            context,
            language!!
        ) else updateResourcesLegacy(
            context,
            language!!
        )
    }

    fun getPersistedData(context: Context, defaultLanguage: String): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns the saved choice, or the given default when nothing has been saved yet.
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
    }

    private fun persist(context: Context, language: String?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        editor.putString(
            SELECTED_LANGUAGE,
            language
        )
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for getPersistedData.
        editor.apply()
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)

        // The existing resources are updated too, while the returned context carries the new
        // configuration for callers that wrap it.
        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val resources = context.resources

        val configuration = resources.configuration
        configuration.locale = locale

        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }

    @Suppress("DEPRECATION")
    fun getSystemLocaleLegacy(config: Configuration): Locale {
        return config.locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun getSystemLocale(config: Configuration): Locale {
        // Only the first, highest-priority locale of the list is returned.
        return config.locales.get(0)
    }

    @Suppress("DEPRECATION")
    fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
        config.locale = locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun setSystemLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
}
