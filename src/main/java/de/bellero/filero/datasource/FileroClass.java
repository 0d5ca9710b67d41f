/*
 * Describes a record class: name, description, icon, captions, dates and its list of attribute
 * definitions. Each Attribute reports its data type, multiplicity, required flag, typed default
 * value, captions, screen info and form layout hints. Sub-interfaces per data type add that type's
 * constraints. The Singlevalued and Multivalued leaves fix the type parameter to the value's Java
 * class or to a List of it.
 */
package de.bellero.filero.datasource;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface FileroClass {

  String getName();

  String getDescription();

  byte[] getIcon();

  String getCaption(Locale... preferredLocales);

  Map<String, String> getCaptions();

  Instant getCreationDate();

  Instant getLastCompileDate();

  List<Attribute<?>> getAttributes();

  /**
   * Looks up, by name, one of the entries that getAttributes lists.
   */
  Attribute<?> getAttribute(String name);

  /**
   * Where a form places an attribute's label: left of its field or above it.
   */
  enum LabelPosition {
    LEFT, TOP
  }

  // T: the default value's type, a List for multivalued attributes
  interface Attribute<T> {

    String getFileroClassName();

    String getName();

    /**
     * Together with isMultivalued this matches a leaf: INTEGER and multivalued corresponds to
     * MultivaluedIntegerAttribute, whose default value is a List<Long>.
     */
    FileroDataType<?> getType();

    boolean isMultivalued();

    boolean isRequired();

    T getDefaultValue();

    String getCaption(Locale... preferredLocales);

    Map<String, String> getCaptions();

    String getScreenInfo(Locale... preferredLocales);

    Map<String, String> getScreenInfos();

    boolean isHidden();

    /**
     * Form layout hints: lines shown for multiple values, position, whether to start a new row,
     * and columns spanned and skipped.
     */
    int getMultivalueLines();

    int getLayoutPosition();

    boolean getNewRow();

    int getColSpan();

    int getSkipCols();

    LabelPosition getLabelPosition();

    /**
     * Colors are plain Strings; no format is enforced here.
     */
    String getLabelColor();

    String getFontColor();

    String getBackgroundColor();

    String getBackgroundLightColor();
  }

  interface BooleanAttribute<V> extends Attribute<V> {
  }

  interface IntegerAttribute<V> extends Attribute<V> {

    /**
     * Bounds are boxed, so either may be null.
     */
    Long getMinValue();

    Long getMaxValue();

    boolean isEnum();

    // null unless isEnum()
    Map<Long, String> getEnumValues(Locale... preferredLocales);

    /**
     * String overload of the locale lookup; with two varargs overloads, a call with no arguments
     * is ambiguous and does not compile.
     */
    Map<Long, String> getEnumValues(String... preferredLocales);

    boolean arrangeHorizontally();
  }

  interface FloatAttribute<V> extends Attribute<V> {

    /**
     * Boxed values, so a missing digit count or bound can be null.
     */
    Integer getFractionDigits();

    Double getMinValue();

    Double getMaxValue();
  }

  interface StringAttribute<V> extends Attribute<V> {

    boolean isMultiline();

    int getLineCount();

    Integer getMinLength();

    Integer getMaxLength();

    /**
     * The pattern is only returned as a String; nothing here compiles or applies it.
     */
    String getPattern();

    boolean isMasked();

    boolean isHtml();

    // masked text only
    long getSecurityLevel();

    long getMaskedTextLength();
  }

  interface DateAttribute<V> extends Attribute<V> {

    /**
     * Date, time and timestamp attributes share this flag and differ only in the bound type:
     * LocalDate, LocalTime or Instant.
     */
    boolean hasCurrentAsDefault();

    LocalDate getMinValue();

    LocalDate getMaxValue();
  }

  interface TimeAttribute<V> extends Attribute<V> {

    boolean hasCurrentAsDefault();

    LocalTime getMinValue();

    LocalTime getMaxValue();
  }

  interface TimestampAttribute<V> extends Attribute<V> {

    boolean hasCurrentAsDefault();

    Instant getMinValue();

    Instant getMaxValue();
  }

  interface UrlAttribute<V> extends Attribute<V> {

    String getProtocol();

    String getPattern();

    Integer getMinLength();

    Integer getMaxLength();
  }

  interface StreamAttribute<V> extends Attribute<V> {

    /**
     * Binary and text are two separate flags rather than one value.
     */
    boolean isBinaryStream();

    boolean isTextStream();

    Long getMaxSize();

    boolean showDeleteButton();

    boolean showEditButton();

    boolean showInternalLinkButton();

    boolean showExternalLinkButton();

    boolean displayInline();

    /**
     * Inline size as boxed Doubles, read together with displayInline.
     */
    Double displayInlineWidth();

    Double displayInlineHeight();
  }

  /**
   * Values are record ids held as Long, the Java type of FileroDataType.REFERENCE.
   */
  interface ReferenceAttribute<V> extends Attribute<V> {

    // null: any class
    String getReferencedClassName();

    String getFilterExpression();

    DisplayType getDisplayType();

    boolean showsNullValue();

    /**
     * This enum and PrincipalAttribute.DisplayType have the same constants but are different
     * types, so a value of one cannot be assigned to the other.
     */
    enum DisplayType {
      DROPDOWN, WINDOW, AUTO_COMPLETE
    }
  }

  /**
   * Values are user or group ids; allowUsers and allowGroups tell which kinds are accepted.
   */
  interface PrincipalAttribute<V> extends Attribute<V> {

    boolean allowUsers();

    boolean allowGroups();

    boolean includeInactive();

    DisplayType getDisplayType();

    boolean showsNullValue();

    enum DisplayType {
      DROPDOWN, WINDOW, AUTO_COMPLETE
    }
  }

  interface IdGeneratorAttribute<V> extends Attribute<V> {
  }

  /**
   * The leaves fix the type parameter: the single form uses the plain Java class and the multiple
   * form a List of it, as with Boolean and List<Boolean> here.
   */
  interface SinglevaluedBooleanAttribute extends BooleanAttribute<Boolean> {
  }

  interface MultivaluedBooleanAttribute extends BooleanAttribute<List<Boolean>> {
  }

  interface SinglevaluedIntegerAttribute extends IntegerAttribute<Long> {
  }

  interface MultivaluedIntegerAttribute extends IntegerAttribute<List<Long>> {
  }

  interface SinglevaluedFloatAttribute extends FloatAttribute<Double> {
  }

  interface MultivaluedFloatAttribute extends FloatAttribute<List<Double>> {
  }

  interface SinglevaluedStringAttribute extends StringAttribute<String> {
  }

  interface MultivaluedStringAttribute extends StringAttribute<List<String>> {
  }

  interface SinglevaluedDateAttribute extends DateAttribute<LocalDate> {
  }

  interface MultivaluedDateAttribute extends DateAttribute<List<LocalDate>> {
  }

  interface SinglevaluedTimeAttribute extends TimeAttribute<LocalTime> {
  }

  interface MultivaluedTimeAttribute extends TimeAttribute<List<LocalTime>> {
  }

  interface SinglevaluedTimestampAttribute extends TimestampAttribute<Instant> {
  }

  interface MultivaluedTimestampAttribute extends TimestampAttribute<List<Instant>> {
  }

  interface SinglevaluedUrlAttribute extends UrlAttribute<String> {
  }

  interface MultivaluedUrlAttribute extends UrlAttribute<List<String>> {
  }

  interface SinglevaluedReferenceAttribute extends ReferenceAttribute<Long> {
  }

  interface MultivaluedReferenceAttribute extends ReferenceAttribute<List<Long>> {
  }

  interface SinglevaluedPrincipalAttribute extends PrincipalAttribute<Long> {
  }

  interface MultivaluedPrincipalAttribute extends PrincipalAttribute<List<Long>> {
  }

  /**
   * Stream attributes have only a single-valued leaf, with FileroStream as the default value type.
   */
  interface SinglevaluedStreamAttribute extends StreamAttribute<FileroStream> {
  }

  /**
   * ID generator attributes likewise come only single-valued, holding Strings.
   */
  interface SinglevaluedIdGeneratorAttribute extends IdGeneratorAttribute<String> {
  }
}
