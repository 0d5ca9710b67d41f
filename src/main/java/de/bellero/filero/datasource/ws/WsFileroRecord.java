package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;

/**
 * Base of the records read over the web service. Keeps the class and the change flags; the
 * subclass keeps the data.
 */
public abstract class WsFileroRecord implements FileroRecord
{

  private final FileroClass fileroClass;
  private boolean changed;

  protected WsFileroRecord(final FileroClass fileroClass)
  {
    this.fileroClass = fileroClass;
  }

  public FileroClass getFileroClass()
  {
    return this.fileroClass;
  }

  public void setTemporaryId(final long id)
  {
    doSetId(id);
  }

  @Override
  public boolean isNew()
  {
    return getId() <= 0L;
  }

  @Override
  public boolean isChanged()
  {
    return this.changed;
  }

  protected void setChanged(final boolean changed)
  {
    this.changed = changed;
    if (!changed) {
      for (final FileroRecord.Attribute attribute : getAttributes()) {
        ((AbstractWsAttribute) attribute).changed = false;
      }
    }
  }

  protected void clearReferencedRecords()
  {
    // the record keeps no referenced records yet
  }

  protected abstract void doSetId(long id);

  protected abstract void doSetParentId(long id);

  protected abstract void setIdentifier(String identifier);

  protected abstract void setArchiveNodeId(long archiveNodeId);

  /**
   * An attribute of the record. Its plain value is the text form of DataTypeConversion; a stream
   * attribute's plain value is the file name and its content is kept apart.
   */
  public abstract class AbstractWsAttribute implements FileroRecord.Attribute
  {

    private boolean changed;

    @Override
    public boolean isChanged()
    {
      return this.changed;
    }

    protected void setChanged(final boolean changed)
    {
      this.changed = changed;
      if (changed) {
        WsFileroRecord.this.setChanged(true);
      }
    }

    @Override
    public Object getValue()
    {
      if (FileroDataType.STREAM.equals(getType())) {
        return isBinaryStream() ? doGetBinaryStreamValue() : doGetTextStreamValue();
      }
      return isMultivalued() ? DataTypeConversion.parseValues(doGetValue(), getType())
          : DataTypeConversion.parseValue(doGetValue(), getType());
    }

    @Override
    public void setValue(final Object value)
    {
      if (FileroDataType.STREAM.equals(getType())) {
        // creates the attribute if missing, keeps its file name and marks it changed
        doSetValue(doGetValue());
        if (isBinaryStream()) {
          doSetBinaryStreamValue((byte[]) value);
        } else {
          doSetTextStreamValue((String) value);
        }
      } else {
        doSetValue(DataTypeConversion.formatValue(value, getType()));
      }
    }

    private boolean isBinaryStream()
    {
      return ((FileroClass.StreamAttribute) getFileroClass().getAttribute(getName())).isBinaryStream();
    }

    protected abstract String doGetValue();

    protected abstract void doSetValue(String value);

    protected abstract byte[] doGetBinaryStreamValue();

    protected abstract String doGetTextStreamValue();

    protected abstract void doSetBinaryStreamValue(byte[] value);

    protected abstract void doSetTextStreamValue(String value);

  }

}
