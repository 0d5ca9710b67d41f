/*
 * Checks how getTranslation picks a text from a locale map for the requested locales, tried in
 * order, and gives null when none fits.
 */
package de.bellero.filero.datasource.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileroI10nUtilsTest {

  static final Locale DE_AT = new Locale("de", "AT");
  static final Locale DE_CH = new Locale("de", "CH");

  @Test
  void choosesLocale() {
    assertEquals("at", FileroI10nUtils.getTranslation(Map.of(DE_CH, "ch", Locale.GERMAN, "de", DE_AT, "at"), DE_AT));
    Map<Locale, String> variantFirst = new LinkedHashMap<>(Map.of(DE_CH, "ch"));
    variantFirst.put(Locale.GERMAN, "de");
    // With no exact match for de_AT, plain German beats de_CH even though de_CH comes first in the
    // map. The next assertion shows that de_CH is still used when there is no plain German entry,
    // and that it wins over an exact English match for a later locale.
    assertEquals("de", FileroI10nUtils.getTranslation(variantFirst, DE_AT));
    assertEquals("ch", FileroI10nUtils.getTranslation(Map.of(DE_CH, "ch", Locale.ENGLISH, "en"),
        Locale.FRENCH, DE_AT, Locale.ENGLISH));
    assertNull(FileroI10nUtils.getTranslation(Map.of(Locale.ENGLISH, "en"), Locale.FRENCH, Locale.ITALIAN));
  }
}
