/*
 * A report definition: id, plain and localized name, active flag, locales and an asynchronous-run
 * flag.
 */
package de.bellero.filero.datasource;

import java.util.List;
import java.util.Locale;

public interface FileroReportTemplate {

  long getId();

  String getName();

  String getName(Locale... preferredLocales);

  boolean isActive();

  List<Locale> getLocales();

  boolean isRunAsynchronously();
}
