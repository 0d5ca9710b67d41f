package de.bellero.filero.datasource.impl;

import java.util.Locale;
import java.util.Map;

public final class FileroI10nUtils {

  private FileroI10nUtils() {
  }

  /**
   * The text for the first preferred locale that has one: an exact match, else the bare
   * language, else any locale of the same language. Null when none matches.
   */
  public static String getTranslation(Map<Locale, String> translations, Locale... preferredLocales) {
    for (Locale preferred : preferredLocales) {
      String text = translations.get(preferred);
      if (text != null) {
        return text;
      }
      String language = preferred.getLanguage();
      text = translations.get(new Locale(language));
      if (text != null) {
        return text;
      }
      for (Map.Entry<Locale, String> entry : translations.entrySet()) {
        if (entry.getValue() != null && entry.getKey() != null
            && language.equals(entry.getKey().getLanguage())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }
}
