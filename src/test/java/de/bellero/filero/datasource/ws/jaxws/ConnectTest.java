/*
 * Checks the connection lifecycle: a closed connection rejects further calls, wrong credentials
 * fail when connecting, and a data source reuses the ticket of a connection it closed earlier.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroUser;

import org.junit.jupiter.api.Test;

class ConnectTest extends StandInTestBase {

  @Test
  void connectAndClose() {
    FileroConnection other = dataSource.getConnection();
    other.close();
    // After close, calls fail locally with IllegalStateException rather than with a server
    // FileroException.
    assertThrows(IllegalStateException.class, other::getSystemInformation);
    assertThrows(FileroException.class, () -> dataSource("admin", "wrong").getConnection());
    // The admin name must appear exactly once in the user list.
    assertEquals(1, connection.getUserNames().stream().filter("admin"::equals).count());

    // a closed connection's ticket is reused: no new login with the since changed password
    FileroUser user = connection.newUser("pooled");
    user.setPassword("first");
    connection.setUser(user);
    FileroDataSource pooled = dataSource("pooled", "first");
    pooled.getConnection().close();
    user.setPassword("second");
    connection.setUser(user);
    try (FileroConnection reused = pooled.getConnection()) {
      // The call succeeds only because the reused ticket is still accepted after the password
      // change.
      assertEquals(4L, reused.getSystemInformation().getMajor());
    }
  }
}
