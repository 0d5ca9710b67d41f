/*
 * Presents a web-service report template through FileroReportTemplate, reading its id, name,
 * active flag and asynchronous flag directly from the service object. Translated names arrive as
 * key/value pairs whose keys are parsed as language tags; getLocales lists those locales, and
 * getName with locales picks one translation for the caller's preferences or falls back to the
 * plain name.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.PairOftranslatedNamesKeyStringType;
import com.filero4.jaxws.ReportWeaverTemplateType;

import de.bellero.filero.datasource.FileroReportTemplate;
import de.bellero.filero.datasource.impl.FileroI10nUtils;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JaxWsFileroReportTemplate implements FileroReportTemplate {
	private final ReportWeaverTemplateType wsTemplate;

	JaxWsFileroReportTemplate(ReportWeaverTemplateType wsTemplate) {
		this.wsTemplate = wsTemplate;
	}

	@Override
	public long getId() {
		return wsTemplate.getRwId();
	}

	@Override
	public String getName() {
		return wsTemplate.getName();
	}

	@Override
	public boolean isActive() {
		return wsTemplate.isActive();
	}
	
	@Override
    public List<Locale> getLocales() {
        // A new list on each call; it is empty when the template has no translated names, and null
        // pairs are skipped.
        List<Locale> locales = new ArrayList<>();
        if(wsTemplate.getTranslatedNames() != null) {
            List<PairOftranslatedNamesKeyStringType> namePairs = wsTemplate.getTranslatedNames().getString();
            for(PairOftranslatedNamesKeyStringType pair : namePairs) {
                if(pair == null)
                    continue;
                // The key is read as a language tag, for example "de-CH" gives the locale for
                // German in Switzerland.
                Locale locale = Locale.forLanguageTag(pair.getTranslatedNamesKey());
                locales.add(locale);
            }
        }
        return locales;
    }

	@Override
    public String getName(Locale... preferredLocales) {
        // The caller must pass at least one locale and no null entries.
        ArgChecks.noNulls(preferredLocales, "preferredLocales");
        ArgChecks.notEmpty(preferredLocales, "preferredLocales");
        
        String name = null;
        if(wsTemplate.getTranslatedNames() != null) {
            // Keyed by locale; if two pairs parse to the same locale, the later value wins.
            Map<Locale, String> names = new HashMap<>();
            List<PairOftranslatedNamesKeyStringType> namePairs = wsTemplate.getTranslatedNames().getString();
            for(PairOftranslatedNamesKeyStringType pair : namePairs) {
                if(pair == null) {
                    continue;
                }
                Locale locale = Locale.forLanguageTag(pair.getTranslatedNamesKey());
                names.put(locale, pair.getValue());
            }
            // FileroI10nUtils.getTranslation chooses among the collected names using the preferred
            // locales.
            name = FileroI10nUtils.getTranslation(names, preferredLocales);
        }
        // Without translations, or when no translation is chosen, the untranslated template name
        // is returned.
        if(name == null) {
            name = getName();
        }
        return name;
    }

	@Override
	public boolean isRunAsynchronously() {
		return wsTemplate.isExecuteAsynchron();
	}

}
