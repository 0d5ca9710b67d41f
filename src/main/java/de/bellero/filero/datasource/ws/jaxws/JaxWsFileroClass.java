/*
 * Adapts a class definition received as JAX-WS types to the FileroClass model, answering class
 * metadata (name, captions, creation and compile instants) and building attribute views from its
 * field definitions. createJaxWsAttribute chooses an inner attribute class by the runtime subtype
 * of each field definition and by its multi-value flag. Each view wraps that definition object and
 * reads it again on every call, so getAttributes and getAttribute return new views each time and
 * nothing is cached. The inner classes are non-static so they can report the owning class's name.
 * The static helpers getValue and optionalToList turn absent or nil JAXB elements into null and
 * single optional defaults into lists of zero or one element.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.ArrayOfFieldDefinitionType;
import com.filero4.jaxws.BooleanDefinitionType;
import com.filero4.jaxws.ClassDefinitionType;
import com.filero4.jaxws.DateDefinitionType;
import com.filero4.jaxws.FieldDefinitionLinkType;
import com.filero4.jaxws.FieldDefinitionType;
import com.filero4.jaxws.FloatDefinitionType;
import com.filero4.jaxws.IdGeneratorType;
import com.filero4.jaxws.IntegerDefinitionType;
import com.filero4.jaxws.MaskedTextDefinitionType;
import com.filero4.jaxws.PairOfcaptionKeyStringType;
import com.filero4.jaxws.PairOfenumValListKeyKeyValuesPairType;
import com.filero4.jaxws.PairOfscreenInfoKeyStringType;
import com.filero4.jaxws.PairOfvaluesKeyStringType;
import com.filero4.jaxws.PrincipalDefinitionType;
import com.filero4.jaxws.RadioBtnDefinitionType;
import com.filero4.jaxws.ReferenceDefinitionType;
import com.filero4.jaxws.StreamDefinitionType;
import com.filero4.jaxws.StringDefinitionType;
import com.filero4.jaxws.TextFieldDefinitionType;
import com.filero4.jaxws.TimeDefinitionType;
import com.filero4.jaxws.TimeStampDefinitionType;
import com.filero4.jaxws.UrlDefinitionType;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.datasource.impl.AbstractFileroClass;
import de.bellero.filero.datasource.impl.FileroI10nUtils;
import de.bellero.filero.datasource.util.ArgChecks;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public class JaxWsFileroClass extends AbstractFileroClass {
	/**
	 * Definition that every class-level getter reads and whose field definitions are wrapped by
	 * the attribute views; it is stored as passed in.
	 */
	private final ClassDefinitionType classDefWs;

	public JaxWsFileroClass(ClassDefinitionType classDef) {
		// Rejecting null here lets every getter below dereference classDefWs without its own
		// check.
		ArgChecks.notNull(classDef, "classDef");
		classDefWs = classDef;
	}

	@Override
	public String getName() {
		return classDefWs.getName();
	}

	@Override
	public String getDescription() {
		return classDefWs.getDescription();
	}

	@Override
	public byte[] getIcon() {
		return classDefWs.getIcon();
	}

	@Override
	public String getCaption(Locale... preferredLocales) {
		// Preconditions shared by all caption and screen-info lookups: the locale array must be
		// non-empty and free of null elements, otherwise ArgChecks rejects the call.
		ArgChecks.noNulls(preferredLocales, "preferredLocales");
		ArgChecks.notEmpty(preferredLocales, "preferredLocales");

		String caption = null;

		// Without a caption list the translation step is skipped and the fallback below supplies
		// the class name.
		if (classDefWs.getCaption() != null) {
			Map<Locale, String> captions = new HashMap<>();

			List<PairOfcaptionKeyStringType> captionPairs = classDefWs.getCaption().getString();
			for (PairOfcaptionKeyStringType pair : captionPairs) {
				// Keys are parsed as BCP 47 language tags, so "de-DE" becomes German (Germany); if
				// two keys parse to the same Locale, the later pair overwrites the earlier one in
				// the HashMap.
				Locale locale = Locale.forLanguageTag(pair.getCaptionKey());
				captions.put(locale, pair.getValue());
			}

			caption = FileroI10nUtils.getTranslation(captions, preferredLocales);
		}

		// Also covers the case where FileroI10nUtils finds no translation for any preferred
		// locale, so a non-null name always yields a non-null caption.
		if (caption == null) {
			caption = getName();
		}

		return caption;
	}

	@Override
	public Map<String, String> getCaptions() {
		// Unlike getCaption, the keys stay raw tag strings rather than Locale objects; a missing
		// caption list gives an empty, modifiable map.
		List<PairOfcaptionKeyStringType> captionItems = classDefWs.getCaption() != null
				? classDefWs.getCaption().getString() : Collections.emptyList();
		Map<String, String> result = new HashMap<>(captionItems.size());
		for (PairOfcaptionKeyStringType pair : captionItems) {
			// Null entries in the pair list are skipped instead of failing the whole map.
			if (pair == null)
				continue;
			result.put(pair.getCaptionKey(), pair.getValue());
		}

		return result;
	}

	@Override
	public Instant getCreationDate() {
		// Creation time is stored as two XML elements, a date and a time; combine merges them and
		// needs both to be present.
		return combine(classDefWs.getCreationDate(), classDefWs.getCreationTime());
	}

	@Override
	public Instant getLastCompileDate() {
		return combine(classDefWs.getLastCompileDate(), classDefWs.getLastCompileTime());
	}

	private Instant combine(XMLGregorianCalendar date, XMLGregorianCalendar time) {
		// get the offset of the timezone (given in minutes)
		ZoneOffset zoneOffset;
		// The undefined-timezone marker is not a minute count, so it must be tested before the
		// multiplication. Example: a time with timezone 120 gives 120 * 60 = 7200 seconds, which
		// is offset +02:00.
		if (time.getTimezone() != DatatypeConstants.FIELD_UNDEFINED) {
			// Only the time element's timezone is consulted; any timezone carried by the date
			// element is ignored.
			zoneOffset = ZoneOffset.ofTotalSeconds(time.getTimezone() * 60);
		} else {
			// not specified: assume UTC
			zoneOffset = ZoneOffset.UTC;
		}

		// The date part is taken from the date, the time part from the time.
		// The timezone may be set for both; the one of the time is used.
		return LocalDateTime.of(	date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(),
									time.getSecond()).toInstant(zoneOffset);
	}

	// XXX: we could cache the results

	@Override
	public List<Attribute<?>> getAttributes() {
		// Field order from the definition is kept; fields for which createJaxWsAttribute returns
		// null (link fields and multivalued streams) are left out, and an unsupported subtype
		// throws and aborts the whole list.
		List<Attribute<?>> result = new ArrayList<>();

		ArrayOfFieldDefinitionType fieldDefinitions = classDefWs.getFieldDefinitions();
		if (fieldDefinitions != null) {
			List<FieldDefinitionType> fields = fieldDefinitions.getFieldDefinition();
			for (FieldDefinitionType fieldDef : fields) {
				JaxWsAttribute<?> attribute = createJaxWsAttribute(fieldDef);
				if (attribute != null) {
					result.add(attribute);
				}
			}
		}

		return result;
	}

	@Override
	public Attribute<?> getAttribute(String name) {
		Attribute<?> result = null;

		// Linear search by exact, case-sensitive field name that stops at the first match; returns
		// null both when no field matches and when the matching field maps to no attribute, such
		// as a link field.
		ArrayOfFieldDefinitionType fieldDefinitions = classDefWs.getFieldDefinitions();
		if (fieldDefinitions != null) {
			List<FieldDefinitionType> fields = fieldDefinitions.getFieldDefinition();
			for (FieldDefinitionType fieldDef : fields) {
				if (fieldDef.getName().equals(name)) {
					result = createJaxWsAttribute(fieldDef);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Dispatch on the runtime subtype of the field definition: each branch casts to the subtype it
	 * tested and then picks the single- or multivalued view from isMultiValue. Radio-button enums
	 * are not handled here; the integer attribute detects them later through isEnum.
	 */
	private JaxWsAttribute<?> createJaxWsAttribute(FieldDefinitionType fieldDef) {
		if (fieldDef instanceof BooleanDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedBooleanAttribute((BooleanDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedBooleanAttribute((BooleanDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof IntegerDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedIntegerAttribute((IntegerDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedIntegerAttribute((IntegerDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof FloatDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedFloatAttribute((FloatDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedFloatAttribute((FloatDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof StringDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedStringAttribute((StringDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedStringAttribute((StringDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof MaskedTextDefinitionType) {
			// Masked text shares the string attribute classes with plain strings; both
			// constructors pass their definition on as a TextFieldDefinitionType, and isMasked
			// later tells the two apart.
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedStringAttribute((MaskedTextDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedStringAttribute((MaskedTextDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof DateDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedDateAttribute((DateDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedDateAttribute((DateDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof TimeDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedTimeAttribute((TimeDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedTimeAttribute((TimeDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof TimeStampDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedTimestampAttribute((TimeStampDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedTimestampAttribute((TimeStampDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof UrlDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedUrlAttribute((UrlDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedUrlAttribute((UrlDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof StreamDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedStreamAttribute((StreamDefinitionType) fieldDef);
			} else {
				// Returning null makes getAttributes drop multivalued stream fields and
				// getAttribute report them as not found.
				return null; // XXX: not yet implemented
			}
		}

		else if (fieldDef instanceof PrincipalDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedPrincipalAttribute((PrincipalDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedPrincipalAttribute((PrincipalDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof ReferenceDefinitionType) {
			if (!fieldDef.isMultiValue()) {
				return new JaxWsSinglevaluedReferenceAttribute((ReferenceDefinitionType) fieldDef);
			} else {
				return new JaxWsMultivaluedReferenceAttribute((ReferenceDefinitionType) fieldDef);
			}
		}

		else if (fieldDef instanceof IdGeneratorType) {
			// The multi-value flag is not consulted for ID generators, so they always get the
			// single-valued view.
			return new JaxWsSinglevaluedIdGeneratorAttribute((IdGeneratorType) fieldDef);
		}

		else if (fieldDef instanceof FieldDefinitionLinkType) {
			// Link definitions produce no attribute and are filtered out by the callers' null
			// checks.
			return null;
		}

		else {
			// Any subtype not matched above fails loudly with its class name instead of being
			// silently dropped.
			throw new RuntimeException("field definition type not yet implemented: " + fieldDef.getClass().getName());
		}
	}

	/*
	 * Attributes
	 */

	private abstract class JaxWsAttribute<T> extends AbstractAttribute<T> {
		/**
		 * Base of every attribute view: it holds one field definition and answers the shared
		 * metadata, caption, screen-info and layout questions from it. Each typed subclass
		 * overrides getFieldDefWs with a narrower return type.
		 */
		private final FieldDefinitionType fieldDefWs;

		public JaxWsAttribute(FieldDefinitionType fieldDef) {
			ArgChecks.notNull(fieldDef, "fieldDef");
			this.fieldDefWs = fieldDef;
		}

		/**
		 * Subclass overrides cast this value to their own definition subtype; the cast holds
		 * because each subclass constructor only accepts that subtype.
		 */
		protected FieldDefinitionType getFieldDefWs() {
			return fieldDefWs;
		}

		/*
		 * Metadata
		 */

		@Override
		public String getFileroClassName() {
			// Qualified this reaches the enclosing JaxWsFileroClass, which is why the attribute
			// classes are inner rather than static nested classes.
			return JaxWsFileroClass.this.getName();
		}

		@Override
		public String getName() {
			return getFieldDefWs().getName();
		}

		@Override
		public FileroDataType<?> getType() {
			return JaxWsDataTypeConversion.getDataType(getFieldDefWs());
		}

		@Override
		public boolean isMultivalued() {
			return getFieldDefWs().isMultiValue();
		}

		@Override
		public boolean isRequired() {
			return getFieldDefWs().isRequired();
		}

		/*
		 * Caption and description
		 */

		@Override
		public String getCaption(Locale... preferredLocales) {
			// Same preconditions and lookup as the class-level getCaption, but the fallback is the
			// field name instead of the class name.
			ArgChecks.noNulls(preferredLocales, "preferredLocales");
			ArgChecks.notEmpty(preferredLocales, "preferredLocales");

			String caption = null;

			if (getFieldDefWs().getCaption() != null) {
				Map<Locale, String> captions = new HashMap<>();

				List<PairOfcaptionKeyStringType> captionPairs = getFieldDefWs().getCaption().getString();
				for (PairOfcaptionKeyStringType pair : captionPairs) {
					Locale locale = Locale.forLanguageTag(pair.getCaptionKey());
					captions.put(locale, pair.getValue());
				}

				caption = FileroI10nUtils.getTranslation(captions, preferredLocales);
			}

			if (caption == null) {
				caption = getName();
			}

			return caption;
		}

		@Override
		public Map<String, String> getCaptions() {
			List<PairOfcaptionKeyStringType> captionItems = getFieldDefWs().getCaption() != null
					? getFieldDefWs().getCaption().getString() : Collections.emptyList();
			Map<String, String> result = new HashMap<>(captionItems.size());
			for (PairOfcaptionKeyStringType pair : captionItems) {
				if (pair == null)
					continue;
				result.put(pair.getCaptionKey(), pair.getValue());
			}

			return result;
		}

		@Override
		public String getScreenInfo(Locale... preferredLocales) {
			ArgChecks.noNulls(preferredLocales, "preferredLocales");
			ArgChecks.notEmpty(preferredLocales, "preferredLocales");

			String screenInfo = null;

			if (getFieldDefWs().getScreenInfo() != null) {
				Map<Locale, String> screenInfos = new HashMap<>();

				List<PairOfscreenInfoKeyStringType> screenInfoPairs = getFieldDefWs().getScreenInfo().getString();
				for (PairOfscreenInfoKeyStringType pair : screenInfoPairs) {
					Locale locale = Locale.forLanguageTag(pair.getScreenInfoKey());
					screenInfos.put(locale, pair.getValue());
				}

				screenInfo = FileroI10nUtils.getTranslation(screenInfos, preferredLocales);
			}

			return screenInfo;
		}

		@Override
		public Map<String, String> getScreenInfos() {
			List<PairOfscreenInfoKeyStringType> items = getFieldDefWs().getScreenInfo() != null
					? getFieldDefWs().getScreenInfo().getString() : Collections.emptyList();
			Map<String, String> result = new HashMap<>(items.size());
			for (PairOfscreenInfoKeyStringType pair : items) {
				if (pair == null)
					continue;
				result.put(pair.getScreenInfoKey(), pair.getValue());
			}

			return result;
		}

		/*
		 * UI settings
		 */

		@Override
		public boolean isHidden() {
			return getFieldDefWs().isHidden();
		}

		@Override
		public int getMultivalueLines() {
			// The multi-value line count is narrowed to int; the element is expected to be
			// present, since no null check is done.
			return getFieldDefWs().getMultiValueLines().intValue();
		}

		@Override
		public int getLayoutPosition() {
			return getFieldDefWs().getLayoutPosition().intValue();
		}

		@Override
		public boolean getNewRow() {
			return getFieldDefWs().isNewRow();
		}

		@Override
		public int getColSpan() {
			return getFieldDefWs().getSpanOver().intValue();
		}

		@Override
		public int getSkipCols() {
			// An absent empty-columns count means no columns are skipped.
			Long value = getFieldDefWs().getEmptyColumnsBefore();
			if (value != null) {
				return value.intValue();
			} else {
				return 0;
			}
		}

		@Override
		public LabelPosition getLabelPosition() {
			// An absent label position defaults to LEFT; code 1 is LEFT, 2 is TOP, and any other
			// number raises FileroException with the raw value.
			Long labelPosition = getFieldDefWs().getLabelPosition();
			if (labelPosition == null) {
				return FileroClass.LabelPosition.LEFT;
			}

			switch (labelPosition.intValue()) {
				case 1:
					return FileroClass.LabelPosition.LEFT;
				case 2:
					return FileroClass.LabelPosition.TOP;
				default:
					throw new FileroException("unknown label position: " + getFieldDefWs().getLabelPosition());
			}
		}

		@Override
		public String getLabelColor() {
			return processColor(getFieldDefWs().getLabelColor());
		}

		@Override
		public String getFontColor() {
			return processColor(getFieldDefWs().getFontColor());
		}

		@Override
		public String getBackgroundColor() {
			return processColor(getFieldDefWs().getBackgroundColor());
		}

		@Override
		public String getBackgroundLightColor() {
			return processColor(getFieldDefWs().getBackgroundLightColor());
		}

		/**
		 * Removes a single leading '#', so "#FF0000" becomes "FF0000", while values without it are
		 * returned unchanged and null stays null; all four color getters go through here.
		 */
		private String processColor(String color) {
			if (color == null) {
				return null;
			}

			if (color.startsWith("#")) {
				color = color.substring(1);
			}

			return color;
		}
	}

	private abstract class JaxWsBooleanAttribute<V>
							   extends JaxWsAttribute<V>
							   implements BooleanAttribute<V> {

		public JaxWsBooleanAttribute(BooleanDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected BooleanDefinitionType getFieldDefWs() {
			return (BooleanDefinitionType) super.getFieldDefWs();
		}
	}

	private class JaxWsSinglevaluedBooleanAttribute
						   extends JaxWsBooleanAttribute<Boolean>
						   implements SinglevaluedBooleanAttribute {

		public JaxWsSinglevaluedBooleanAttribute(BooleanDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Boolean getDefaultValue() {
			// The boolean default is returned as stored, including null when the definition has
			// none.
			return getFieldDefWs().isDefaultValue();
		}
	}

	private class JaxWsMultivaluedBooleanAttribute
						   extends JaxWsBooleanAttribute<List<Boolean>>
						   implements MultivaluedBooleanAttribute {
		public JaxWsMultivaluedBooleanAttribute(BooleanDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Boolean> getDefaultValue() {
			// A single stored default becomes a one-element list, and a missing one becomes an
			// empty list.
			return optionalToList(getFieldDefWs().isDefaultValue());
		}
	}

	private abstract class JaxWsIntegerAttribute<V>
							   extends JaxWsAttribute<V>
							   implements IntegerAttribute<V> {
		public JaxWsIntegerAttribute(IntegerDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected IntegerDefinitionType getFieldDefWs() {
			return (IntegerDefinitionType) super.getFieldDefWs();
		}

		@Override
		public Long getMinValue() {
			// Bounds go through getValue, so an absent or nil min/max element reads as null,
			// meaning no bound.
			return getValue(getFieldDefWs().getMinVal());
		}

		@Override
		public Long getMaxValue() {
			return getValue(getFieldDefWs().getMaxVal());
		}

		@Override
		public boolean isEnum() {
			// Enum detection depends only on the concrete definition type; every enum-related
			// method below checks this first.
			return getFieldDefWs() instanceof RadioBtnDefinitionType;
		}

		@Override
		public Map<Long, String> getEnumValues(Locale... preferredLocales) {
			ArgChecks.noNulls(preferredLocales, "preferredLocales");
			ArgChecks.notEmpty(preferredLocales, "preferredLocales");

			// Non-enum integer fields return null, not an empty map.
			if (!isEnum()) {
				return null;
			}

			// LinkedHashMap keeps the order of the key-value pairs. A repeated key replaces that
			// value's captions but keeps the position where the key first appeared.
			Map<Long, Map<Locale, String>> allValuesAndCaptions = new LinkedHashMap<>();

			RadioBtnDefinitionType radio = (RadioBtnDefinitionType) getFieldDefWs();
			for (PairOfenumValListKeyKeyValuesPairType enumEntry : radio.getEnumValList().getKeyValuesPair()) {
				long enumValue = enumEntry.getKey();
				Map<Locale, String> captions = new HashMap<>();
				allValuesAndCaptions.put(enumValue, captions);

				for (PairOfvaluesKeyStringType captionPair : enumEntry.getValues()) {
					Locale locale = Locale.forLanguageTag(captionPair.getValuesKey());
					captions.put(locale, captionPair.getValue());
				}
			}

			Map<Long, String> enumValues = new LinkedHashMap<>();
			for (Long enumValue : allValuesAndCaptions.keySet()) {
				// Each enum value is translated separately. Example: value 3 with captions only
				// for French, asked for English, has no translation and is shown as "3".
				String caption = FileroI10nUtils.getTranslation(allValuesAndCaptions.get(enumValue), preferredLocales);
				if (caption == null) {
					// assume language independence: use string of value
					caption = Long.toString(enumValue);
				}
				enumValues.put(enumValue, caption);
			}

			return enumValues;
		}

		@Override
		public Map<Long, String> getEnumValues(String... preferredLocales) {
			ArgChecks.noNulls(preferredLocales, "languages");
			ArgChecks.notEmpty(preferredLocales, "languages");

			// Tags are parsed the same way as caption keys and then passed to the Locale overload,
			// which repeats the precondition checks.
			Locale[] locales =
					Stream.of(preferredLocales)
						  .map(Locale::forLanguageTag)
						  .toArray(Locale[]::new);
			return getEnumValues(locales);
		}

		@Override
		public boolean arrangeHorizontally() {
			// Non-enum fields are never arranged horizontally, so the radio-specific flag is read
			// only after the cast is known to hold.
			if (!isEnum()) {
				return false;
			}

			RadioBtnDefinitionType radio = (RadioBtnDefinitionType) getFieldDefWs();
			return radio.isArrangeHorizontal();
		}
	}

	private class JaxWsSinglevaluedIntegerAttribute
						   extends JaxWsIntegerAttribute<Long>
						   implements SinglevaluedIntegerAttribute {
		public JaxWsSinglevaluedIntegerAttribute(IntegerDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Long getDefaultValue() {
			// The default element's content is read directly without the getValue helper, so the
			// element must be present; a present but empty element yields null.
			return getFieldDefWs().getDefaultValue().getValue();
		}
	}

	private class JaxWsMultivaluedIntegerAttribute
						   extends JaxWsIntegerAttribute<List<Long>>
						   implements MultivaluedIntegerAttribute {
		public JaxWsMultivaluedIntegerAttribute(IntegerDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Long> getDefaultValue() {
			// The single stored default, if any, becomes the list of defaults for a multivalued
			// field.
			return optionalToList(getFieldDefWs().getDefaultValue().getValue());
		}
	}

	private abstract class JaxWsFloatAttribute<V>
							   extends JaxWsAttribute<V>
							   implements FloatAttribute<V> {

		public JaxWsFloatAttribute(FloatDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected FloatDefinitionType getFieldDefWs() {
			return (FloatDefinitionType) super.getFieldDefWs();
		}

		@Override
		public Integer getFractionDigits() {
			// Scale is read as a Long and narrowed to Integer, and an absent or nil scale stays
			// null.
			Long fractionDigits = getValue(getFieldDefWs().getScale());
			return (fractionDigits == null) ? null : Integer.valueOf(fractionDigits.intValue());
		}

		@Override
		public Double getMinValue() {
			return getValue(getFieldDefWs().getMinVal());
		}

		@Override
		public Double getMaxValue() {
			return getValue(getFieldDefWs().getMaxVal());
		}
	}

	private class JaxWsSinglevaluedFloatAttribute
						   extends JaxWsFloatAttribute<Double>
						   implements SinglevaluedFloatAttribute {

		public JaxWsSinglevaluedFloatAttribute(FloatDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Double getDefaultValue() {
			return getFieldDefWs().getDefaultValue().getValue();
		}
	}

	private class JaxWsMultivaluedFloatAttribute
						   extends JaxWsFloatAttribute<List<Double>>
						   implements MultivaluedFloatAttribute {

		public JaxWsMultivaluedFloatAttribute(FloatDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Double> getDefaultValue() {
			return optionalToList(getFieldDefWs().getDefaultValue().getValue());
		}
	}

	private abstract class JaxWsStringAttribute<V>
							   extends JaxWsAttribute<V>
							   implements StringAttribute<V> {

		public JaxWsStringAttribute(TextFieldDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected TextFieldDefinitionType getFieldDefWs() {
			return (TextFieldDefinitionType) super.getFieldDefWs();
		}

		@Override
		public boolean isMultiline() {
			// Example: a string field with field size 5 is multiline, while size 1 and every
			// masked text field are not.
			return getLineCount() > 1;
		}

		@Override
		public int getLineCount() {
			if (getFieldDefWs() instanceof StringDefinitionType) {
				// Only plain string definitions carry a field size, which serves as the line count
				// here; masked text always counts as one line.
				return ((StringDefinitionType) getFieldDefWs()).getFieldSize().intValue();
			} else {
				return 1;
			}
		}

		@Override
		public Integer getMinLength() {
			return getValue(getFieldDefWs().getMinLen());
		}

		@Override
		public Integer getMaxLength() {
			return getValue(getFieldDefWs().getMaxLen());
		}

		@Override
		public String getPattern() {
			return getFieldDefWs().getPattern();
		}

		@Override
		public boolean isMasked() {
			return getFieldDefWs() instanceof MaskedTextDefinitionType;
		}

		@Override
		public boolean isHtml() {
			if (getFieldDefWs() instanceof StringDefinitionType) {
				// A missing HTML flag counts as false; masked text is never HTML.
				return Optional.ofNullable(((StringDefinitionType) getFieldDefWs()).isHtmlField())
						.orElse(false);
			}
			return false;
		}

		@Override
		public long getSecurityLevel() {
			// Security level and masked length exist only on masked text definitions; calling
			// these on a plain string attribute raises FileroException instead of returning a
			// default.
			if (!(getFieldDefWs() instanceof MaskedTextDefinitionType)) {
				throw new FileroException("Only available for MaskedTextDefinition");
			}

			return ((MaskedTextDefinitionType) getFieldDefWs()).getSecurityLevel();
		}

		@Override
		public long getMaskedTextLength() {
			if (!(getFieldDefWs() instanceof MaskedTextDefinitionType)) {
				throw new FileroException("Only available for MaskedTextDefinition");
			}

			return ((MaskedTextDefinitionType) getFieldDefWs()).getMaskedTextLength();
		}
	}

	private class JaxWsSinglevaluedStringAttribute
						   extends JaxWsStringAttribute<String>
						   implements SinglevaluedStringAttribute {

		public JaxWsSinglevaluedStringAttribute(StringDefinitionType fieldDef) {
			super(fieldDef);
		}

		public JaxWsSinglevaluedStringAttribute(MaskedTextDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public String getDefaultValue() {
			// The default string comes straight from the text-field definition for both plain and
			// masked text.
			return getFieldDefWs().getDefaultValue();
		}
	}

	private class JaxWsMultivaluedStringAttribute
						   extends JaxWsStringAttribute<List<String>>
						   implements MultivaluedStringAttribute {

		public JaxWsMultivaluedStringAttribute(StringDefinitionType fieldDef) {
			super(fieldDef);
		}

		public JaxWsMultivaluedStringAttribute(MaskedTextDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<String> getDefaultValue() {
			return optionalToList(getFieldDefWs().getDefaultValue());
		}
	}

	private abstract class JaxWsDateAttribute<V>
							   extends JaxWsAttribute<V>
							   implements DateAttribute<V> {

		public JaxWsDateAttribute(DateDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected DateDefinitionType getFieldDefWs() {
			return (DateDefinitionType) super.getFieldDefWs();
		}

		LocalDate doGetDefaultValue() {
			// The current-date flag takes precedence over any stored default; LocalDate.now() uses
			// the JVM's default time zone.
			if (hasCurrentAsDefault()) {
				return LocalDate.now();
			}

			XMLGregorianCalendar rawValue =
					getFieldDefWs().getDefaultValue().getValue();
			if (rawValue == null) {
				return null;
			} else {
				// The XML value becomes a calendar and then a ZonedDateTime, and only the local
				// date in that zone is kept.
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
			}
		}

		@Override
		public boolean hasCurrentAsDefault() {
			return getFieldDefWs().isDefaultSystemDateFlag();
		}

		@Override
		public LocalDate getMinValue() {
			// Min and max go through getValue, so a missing or nil bound gives null; a present one
			// is reduced to its local date like the default.
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMinVal());
			if (rawValue == null) {
				return null;
			} else {
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
			}
		}

		@Override
		public LocalDate getMaxValue() {
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMaxVal());
			if (rawValue == null) {
				return null;
			} else {
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalDate();
			}
		}
	}

	private class JaxWsSinglevaluedDateAttribute
						   extends JaxWsDateAttribute<LocalDate>
						   implements SinglevaluedDateAttribute {

		public JaxWsSinglevaluedDateAttribute(DateDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public LocalDate getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedDateAttribute
						   extends JaxWsDateAttribute<List<LocalDate>>
						   implements MultivaluedDateAttribute {

		public JaxWsMultivaluedDateAttribute(DateDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<LocalDate> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsTimeAttribute<V>
							   extends JaxWsAttribute<V>
							   implements TimeAttribute<V> {

		public JaxWsTimeAttribute(TimeDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected TimeDefinitionType getFieldDefWs() {
			return (TimeDefinitionType) super.getFieldDefWs();
		}

		LocalTime doGetDefaultValue() {
			// Same precedence as for dates: the current-time flag overrides the stored default,
			// and LocalTime.now() uses the default zone.
			if (hasCurrentAsDefault()) {
				return LocalTime.now();
			}

			XMLGregorianCalendar rawValue = getFieldDefWs().getDefaultValue().getValue();
			if (rawValue == null) {
				return null;
			} else {
				// Only the local time in the calendar's zone is kept; the date part of the XML
				// value is dropped.
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
			}
		}

		@Override
		public boolean hasCurrentAsDefault() {
			return getFieldDefWs().isDefaultSystemTimeFlag();
		}

		@Override
		public LocalTime getMinValue() {
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMinVal());
			if (rawValue == null) {
				return null;
			} else {
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
			}
		}

		@Override
		public LocalTime getMaxValue() {
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMaxVal());
			if (rawValue == null) {
				return null;
			} else {
				return rawValue.toGregorianCalendar().toZonedDateTime().toLocalTime();
			}
		}
	}

	private class JaxWsSinglevaluedTimeAttribute
						   extends JaxWsTimeAttribute<LocalTime>
						   implements SinglevaluedTimeAttribute {

		public JaxWsSinglevaluedTimeAttribute(TimeDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public LocalTime getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedTimeAttribute
						   extends JaxWsTimeAttribute<List<LocalTime>>
						   implements MultivaluedTimeAttribute {

		public JaxWsMultivaluedTimeAttribute(TimeDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<LocalTime> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsTimestampAttribute<V>
							   extends JaxWsAttribute<V>
							   implements TimestampAttribute<V> {

		public JaxWsTimestampAttribute(TimeStampDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected TimeStampDefinitionType getFieldDefWs() {
			return (TimeStampDefinitionType) super.getFieldDefWs();
		}

		Instant doGetDefaultValue() {
			// The current-timestamp flag wins over the stored default, and Instant.now() is taken
			// at the moment of the call.
			if (hasCurrentAsDefault()) {
				return Instant.now();
			}

			XMLGregorianCalendar rawValue =
					getFieldDefWs().getDefaultValue().getValue();
			if (rawValue == null) {
				return null;
			} else {
				// Conversion goes through epoch milliseconds, so any precision finer than a
				// millisecond is lost.
				return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
			}
		}

		@Override
		public boolean hasCurrentAsDefault() {
			return getFieldDefWs().isDefaultSystemTimeStampFlag();
		}

		@Override
		public Instant getMinValue() {
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMinVal());
			if (rawValue == null) {
				return null;
			} else {
				// Bounds use the same millisecond conversion as the default and are null when the
				// element is absent or nil.
				return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
			}
		}

		@Override
		public Instant getMaxValue() {
			XMLGregorianCalendar rawValue = getValue(getFieldDefWs().getMaxVal());
			if (rawValue == null) {
				return null;
			} else {
				return Instant.ofEpochMilli(rawValue.toGregorianCalendar().getTimeInMillis());
			}
		}
	}

	private class JaxWsSinglevaluedTimestampAttribute
						   extends JaxWsTimestampAttribute<Instant>
						   implements SinglevaluedTimestampAttribute {

		public JaxWsSinglevaluedTimestampAttribute(TimeStampDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Instant getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedTimestampAttribute
						   extends JaxWsTimestampAttribute<List<Instant>>
						   implements MultivaluedTimestampAttribute {

		public JaxWsMultivaluedTimestampAttribute(TimeStampDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Instant> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsUrlAttribute<V>
							   extends JaxWsAttribute<V>
							   implements UrlAttribute<V> {

		public JaxWsUrlAttribute(UrlDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected UrlDefinitionType getFieldDefWs() {
			return (UrlDefinitionType) super.getFieldDefWs();
		}

		String doGetDefaultValue() {
			String value = getFieldDefWs().getDefaultValue();
			// A default consisting only of the bare "mailto:" prefix, with no address after it, is
			// treated as having no default.
			if ("mailto:".equals(value)) {
				value = null;
			}

			return value;
		}

		@Override
		public String getProtocol() {
			String protocol = getFieldDefWs().getProtocol();
			// Null, empty and the literal "NONE" all mean no protocol and are reported as null.
			if (protocol == null || protocol.isEmpty() || "NONE".equals(protocol)) {
				return null;
			} else {
				return protocol;
			}
		}

		@Override
		public String getPattern() {
			// URL definitions carry their own pattern and length limits; these mirror the string
			// attribute's accessors but read the URL definition.
			return getFieldDefWs().getPattern();
		}

		@Override
		public Integer getMinLength() {
			return getValue(getFieldDefWs().getMinLen());
		}

		@Override
		public Integer getMaxLength() {
			return getValue(getFieldDefWs().getMaxLen());
		}
	}

	private class JaxWsSinglevaluedUrlAttribute
						   extends JaxWsUrlAttribute<String>
						   implements SinglevaluedUrlAttribute {

		public JaxWsSinglevaluedUrlAttribute(UrlDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public String getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedUrlAttribute
						   extends JaxWsUrlAttribute<List<String>>
						   implements MultivaluedUrlAttribute {

		public JaxWsMultivaluedUrlAttribute(UrlDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<String> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsStreamAttribute<V>
							   extends JaxWsAttribute<V>
							   implements StreamAttribute<V> {

		public JaxWsStreamAttribute(StreamDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected StreamDefinitionType getFieldDefWs() {
			return (StreamDefinitionType) super.getFieldDefWs();
		}

		@Override
		public V getDefaultValue() {
			// Stream fields never have a default value, whether single- or multivalued.
			return null;
		}

		@Override
		public boolean isBinaryStream() {
			// Binary and text are exclusive: a stream is binary exactly when the character-stream
			// flag is false.
			return !isTextStream();
		}

		@Override
		public boolean isTextStream() {
			return getFieldDefWs().isIsCharacterStream();
		}

		@Override
		public Long getMaxSize() {
			Long maxSize = getFieldDefWs().getMaxFileSize();
			// A stored size of 0 is reported as null, the same as an absent size.
			if (Long.valueOf(0).equals(maxSize)) {
				return null;
			} else {
				return maxSize;
			}
		}

		@Override
		public boolean showDeleteButton() {
			// The definition stores disable flags, so each show method inverts them; a missing
			// flag counts as not disabled and the button is shown.
			Boolean value = getFieldDefWs().isDisableDeleteButton();
			if (value == null) {
				value = false;
			}

			return !value;
		}

		@Override
		public boolean showEditButton() {
			Boolean value = getFieldDefWs().isDisableEditButton();
			if (value == null) {
				value = false;
			}

			return !value;
		}

		@Override
		public boolean showInternalLinkButton() {
			Boolean value = getFieldDefWs().isDisableInternalLinkButton();
			if (value == null) {
				value = false;
			}

			return !value;
		}

		@Override
		public boolean showExternalLinkButton() {
			Boolean value = getFieldDefWs().isDisableExternalLinkButton();
			if (value == null) {
				value = false;
			}

			return !value;
		}

		@Override
		public boolean displayInline() {
			// A missing inline flag means the stream is not displayed inline.
			return getFieldDefWs().isDisplayInline() != null ? getFieldDefWs().isDisplayInline() : false;
		}

		@Override
		public Double displayInlineWidth() {
			BigDecimal width = getFieldDefWs().getDisplayWidth();
			// compareTo is used instead of equals so that zeros with any scale, such as 0.00, also
			// count as unset; zero and absent both give null.
			if (width != null && width.compareTo(BigDecimal.ZERO) == 0) {
				width = null;
			}

			return width != null ? width.doubleValue() : null;
		}

		@Override
		public Double displayInlineHeight() {
			BigDecimal height = getFieldDefWs().getDisplayHeight();
			if (height != null && height.compareTo(BigDecimal.ZERO) == 0) {
				height = null;
			}

			return height != null ? height.doubleValue() : null;
		}
	}

	private class JaxWsSinglevaluedStreamAttribute
						   extends JaxWsStreamAttribute<FileroStream>
						   implements SinglevaluedStreamAttribute {
		/**
		 * Multivalued streams have no view class, which is why createJaxWsAttribute returns null
		 * for them.
		 */
		public JaxWsSinglevaluedStreamAttribute(StreamDefinitionType fieldDef) {
			super(fieldDef);
		}
	}

	private abstract class JaxWsReferenceAttribute<V>
							   extends JaxWsAttribute<V>
							   implements ReferenceAttribute<V> {

		public JaxWsReferenceAttribute(ReferenceDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected ReferenceDefinitionType getFieldDefWs() {
			return (ReferenceDefinitionType) super.getFieldDefWs();
		}

		Long doGetDefaultValue() {
			Long value = null;

			String rawValue = getFieldDefWs().getDefaultValue();
			if (rawValue != null) {
				// The reference default is stored as text and parsed as a decimal long; a
				// non-numeric value throws NumberFormatException.
				value = Long.parseLong(rawValue);
			}

			return value;
		}

		@Override
		public String getReferencedClassName() {
			String className = getFieldDefWs().getType();
			// Only the simple name after the last dot is kept, so "a.b.Invoice" becomes "Invoice";
			// a name without a dot is used as is.
			int dot = className.lastIndexOf(".");
			if (dot > -1) {
				className = className.substring(dot + 1);
			}

			if (className.equals("UserObject")) {
				return null; // generic user object: no specific referenced class
			} else {
				return className;
			}
		}

		@Override
		public String getFilterExpression() {
			return getFieldDefWs().getFilter();
		}

		@Override
		public DisplayType getDisplayType() {
			// Display codes 1, 2 and 3 map to DROPDOWN, WINDOW and AUTO_COMPLETE; any other code
			// raises FileroException.
			switch (getFieldDefWs().getDisplayType()) {
				case 1:
					return FileroClass.ReferenceAttribute.DisplayType.DROPDOWN;
				case 2:
					return FileroClass.ReferenceAttribute.DisplayType.WINDOW;
				case 3:
					return FileroClass.ReferenceAttribute.DisplayType.AUTO_COMPLETE;
				default:
					throw new FileroException("unknown display type: " + getFieldDefWs().getDisplayType());
			}
		}

		@Override
		public boolean showsNullValue() {
			return getFieldDefWs().isType1EmptyValue();
		}
	}

	private class JaxWsSinglevaluedReferenceAttribute
						   extends JaxWsReferenceAttribute<Long>
						   implements SinglevaluedReferenceAttribute {

		public JaxWsSinglevaluedReferenceAttribute(ReferenceDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Long getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedReferenceAttribute
						   extends JaxWsReferenceAttribute<List<Long>>
						   implements MultivaluedReferenceAttribute {

		public JaxWsMultivaluedReferenceAttribute(ReferenceDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Long> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsPrincipalAttribute<V>
							   extends JaxWsAttribute<V>
							   implements PrincipalAttribute<V> {

		public JaxWsPrincipalAttribute(PrincipalDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected PrincipalDefinitionType getFieldDefWs() {
			return (PrincipalDefinitionType) super.getFieldDefWs();
		}

		Long doGetDefaultValue() {
			Long value = null;

			String rawValue = getFieldDefWs().getDefaultValue();
			if (rawValue != null) {
				// Principal defaults are also stored as text and parsed as a decimal long, so
				// non-numeric text throws NumberFormatException.
				value = Long.parseLong(rawValue);
			}

			return value;
		}

		@Override
		public boolean allowUsers() {
			return getFieldDefWs().isAllowUsers();
		}

		@Override
		public boolean allowGroups() {
			return getFieldDefWs().isAllowGroups();
		}

		@Override
		public boolean includeInactive() {
			// The definition stores an only-active flag, so inactive principals are included
			// exactly when that flag is false.
			return !getFieldDefWs().isOnlyActiveUsers();
		}

		@Override
		public DisplayType getDisplayType() {
			// Same code-to-display-type mapping as references, but into the principal attribute's
			// own DisplayType enum.
			switch (getFieldDefWs().getDisplayType()) {
				case 1:
					return FileroClass.PrincipalAttribute.DisplayType.DROPDOWN;
				case 2:
					return FileroClass.PrincipalAttribute.DisplayType.WINDOW;
				case 3:
					return FileroClass.PrincipalAttribute.DisplayType.AUTO_COMPLETE;
				default:
					throw new FileroException("unknown display type: " + getFieldDefWs()
							.getDisplayType());
			}
		}

		@Override
		public boolean showsNullValue() {
			return getFieldDefWs().isType1EmptyValue();
		}
	}

	private class JaxWsSinglevaluedPrincipalAttribute
						   extends JaxWsPrincipalAttribute<Long>
						   implements SinglevaluedPrincipalAttribute {

		public JaxWsSinglevaluedPrincipalAttribute(PrincipalDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public Long getDefaultValue() {
			return doGetDefaultValue();
		}
	}

	private class JaxWsMultivaluedPrincipalAttribute
						   extends JaxWsPrincipalAttribute<List<Long>>
						   implements MultivaluedPrincipalAttribute {

		public JaxWsMultivaluedPrincipalAttribute(PrincipalDefinitionType fieldDef) {
			super(fieldDef);
		}

		@Override
		public List<Long> getDefaultValue() {
			return optionalToList(doGetDefaultValue());
		}
	}

	private abstract class JaxWsIdGeneratorAttribute<V>
							   extends JaxWsAttribute<V>
							   implements IdGeneratorAttribute<V> {

		public JaxWsIdGeneratorAttribute(IdGeneratorType fieldDef) {
			super(fieldDef);
		}

		@Override
		protected IdGeneratorType getFieldDefWs() {
			return (IdGeneratorType) super.getFieldDefWs();
		}

		@Override
		public V getDefaultValue() {
			// ID generator fields never report a default value.
			return null;
		}
	}

	private class JaxWsSinglevaluedIdGeneratorAttribute
						   extends JaxWsIdGeneratorAttribute<String>
						   implements SinglevaluedIdGeneratorAttribute {

		public JaxWsSinglevaluedIdGeneratorAttribute(IdGeneratorType fieldDef) {
			super(fieldDef);
		}
	}

	@Override
	public int hashCode() {
		// Hashing on the name alone matches equals below, which also compares only names.
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// Any FileroClass implementation with the same name counts as equal, not only instances of
		// this class.
		if (!(obj instanceof FileroClass)) {
			return false;
		}

		FileroClass other = (FileroClass) obj;
		return getName().equals(other.getName());
	}

	/*
	 * Helpers
	 */

	private static <T> T getValue(JAXBElement<T> jaxbElement) {
		// Absent optional elements come through as a null JAXBElement and read as no value, the
		// same as a nil element.
		if (jaxbElement == null) {
			return null;
		}
		if (jaxbElement.isNil()) { // element marked as "xsi:nil": no value
			return null;
		}

		return jaxbElement.getValue();
	}

	/**
	 * Builds the default lists for every multivalued attribute; both results are fixed-size (the
	 * empty list is also immutable), so callers cannot add elements to them.
	 */
	private static <V> List<V> optionalToList(V optionalValue) {
		if (optionalValue == null) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(optionalValue);
		}
	}
}
