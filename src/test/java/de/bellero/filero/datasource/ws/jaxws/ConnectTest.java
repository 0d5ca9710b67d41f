package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;

import org.junit.jupiter.api.Test;

class ConnectTest extends StandInTestBase {

  @Test
  void connectAndClose() {
    FileroConnection other = dataSource.getConnection();
    other.close();
    assertThrows(IllegalStateException.class, other::getSystemInformation);
    assertThrows(FileroException.class, () -> dataSource("admin", "wrong").getConnection());
    assertEquals(1, connection.getUserNames().stream().filter("admin"::equals).count());
  }
}
