package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.bellevio.android.iptv.common.R;

/**
 * Applies the app language chosen in the "language" preference ("default" = the system's).
 */
public final class ConfigurationUtil {

    private static final String DEFAULT_LANGUAGE = "default";

    private ConfigurationUtil() {
    }

    /**
     * The chosen locale, or null when the system language is used.
     */
    public static Locale getLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", DEFAULT_LANGUAGE);
        if (language == null || language.isEmpty() || DEFAULT_LANGUAGE.equals(language))
            return null;
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    /**
     * A context whose resources use the chosen language; it also becomes the default locale.
     * With the system language the context is returned as it is.
     */
    public static Context wrapContext(Context context, Configuration config) {
        Locale locale = getLocale(context);
        if (locale == null)
            return context;
        Locale.setDefault(locale);
        Configuration localized = new Configuration(config);
        localized.setLocale(locale);
        return context.createConfigurationContext(localized);
    }

    public static Context applyConfiguration(Context context, Configuration config) {
        return wrapContext(context, config);
    }

    /**
     * Labels for the language codes: each language named in itself, "default" as the system one.
     */
    public static CharSequence[] getLanguageNames(Context context, CharSequence[] values) {
        if (values == null)
            return new CharSequence[0];
        CharSequence[] names = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = values[i].toString();
            if (DEFAULT_LANGUAGE.equals(value)) {
                names[i] = context.getString(R.string.language_default);
            } else {
                Locale locale = Locale.forLanguageTag(value.replace('_', '-'));
                String name = locale.getDisplayName(locale);
                names[i] = name.isEmpty() ? value : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            }
        }
        return names;
    }
}
