/*
 * Chooses the data type for a web service field definition by testing its runtime class, one
 * definition class per data type. STREAM is among the results even though
 * DataTypeConversion.parseValue has no text form for it; WsFileroRecord reads and writes stream
 * attributes apart from that text form.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.BooleanDefinitionType;
import com.filero4.jaxws.DateDefinitionType;
import com.filero4.jaxws.FieldDefinitionType;
import com.filero4.jaxws.FloatDefinitionType;
import com.filero4.jaxws.IdGeneratorType;
import com.filero4.jaxws.IntegerDefinitionType;
import com.filero4.jaxws.PrincipalDefinitionType;
import com.filero4.jaxws.ReferenceDefinitionType;
import com.filero4.jaxws.StreamDefinitionType;
import com.filero4.jaxws.TextFieldDefinitionType;
import com.filero4.jaxws.TimeDefinitionType;
import com.filero4.jaxws.TimeStampDefinitionType;
import com.filero4.jaxws.UrlDefinitionType;

import de.bellero.filero.datasource.FileroDataType;

/**
 * Maps the field definition types of the web service to data types.
 */
final class JaxWsDataTypeConversion
{

  /**
   * Holds only a static method, so it is never instantiated.
   */
  private JaxWsDataTypeConversion()
  {
  }

  // RadioBtn is an Integer, String and MaskedText are TextFields
  static FileroDataType<?> getDataType(final FieldDefinitionType fieldDef)
  {
    // Each test returns at once, so the first class in this order that matches decides the type.
    if (fieldDef instanceof BooleanDefinitionType) {
      return FileroDataType.BOOLEAN;
    } else if (fieldDef instanceof IntegerDefinitionType) {
      return FileroDataType.INTEGER;
    } else if (fieldDef instanceof FloatDefinitionType) {
      return FileroDataType.FLOAT;
    } else if (fieldDef instanceof TextFieldDefinitionType) {
      return FileroDataType.STRING;
    } else if (fieldDef instanceof DateDefinitionType) {
      return FileroDataType.DATE;
    } else if (fieldDef instanceof TimeDefinitionType) {
      return FileroDataType.TIME;
    } else if (fieldDef instanceof TimeStampDefinitionType) {
      return FileroDataType.TIMESTAMP;
    } else if (fieldDef instanceof UrlDefinitionType) {
      return FileroDataType.URL;
    } else if (fieldDef instanceof StreamDefinitionType) {
      return FileroDataType.STREAM;
    } else if (fieldDef instanceof PrincipalDefinitionType) {
      return FileroDataType.PRINCIPAL;
    } else if (fieldDef instanceof ReferenceDefinitionType) {
      return FileroDataType.REFERENCE;
    } else if (fieldDef instanceof IdGeneratorType) {
      return FileroDataType.ID_GENERATOR;
    }
    // Any definition class not tested above ends here with an IllegalArgumentException naming its
    // runtime class.
    throw new IllegalArgumentException("No data type for " + fieldDef.getClass().getName());
  }

}
