package de.bellero.filero.datasource.ws;

/**
 * A login ticket of the server. Primary tickets come from the data source's own login.
 */
public class Ticket
{

  private final byte[] bytes;
  private final String username;
  private final boolean primary;
  private volatile boolean valid = true;

  public Ticket(final byte[] bytes, final String username, final boolean primary)
  {
    this.bytes = bytes;
    this.username = username;
    this.primary = primary;
  }

  public byte[] getBytes()
  {
    return this.bytes;
  }

  public String getUsername()
  {
    return this.username;
  }

  public boolean isPrimary()
  {
    return this.primary;
  }

  public boolean isValid()
  {
    return this.valid;
  }

  public void invalidate()
  {
    this.valid = false;
  }

}
