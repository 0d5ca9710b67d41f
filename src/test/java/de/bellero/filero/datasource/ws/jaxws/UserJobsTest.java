/*
 * Tests the user and group calls of the inherited connection. It looks up names and ids from the
 * starting data, creates a new entry, saves it and reads it back, and checks that wrappers around
 * empty service types count as new.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.filero4.jaxws.GroupType;
import com.filero4.jaxws.UserDefType;

import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UserJobsTest extends StandInTestBase {

  /**
   * Login names in list order, so the tests can check membership by name.
   */
  static List<String> names(List<FileroUser> users) {
    return users.stream().map(FileroUser::getUserName).collect(Collectors.toList());
  }

  @Test
  void users() {
    assertTrue(connection.getUserNames().containsAll(List.of("admin", "reader", "former")));
    // The same user is missing with false and present with true, so the flag filters the listing.
    assertFalse(names(connection.getUsers(false)).contains("former"));
    assertTrue(names(connection.getUsers(true)).contains("former"));
    assertEquals("204", connection.getUser("reader").getRoom());
    assertEquals("reader", connection.getUser(2L).getUserName());
    // An unknown name gives null rather than an exception.
    assertNull(connection.getUser("nobody"));

    FileroUser user = connection.newUser("neo");
    assertTrue(user.isNew());
    user.setFirstName("Thomas");
    user.setPassword("matrix");
    long id = connection.setUser(user);
    assertEquals("Thomas", connection.getUser("neo").getFirstName());
    user.setOffice("Zion");
    // A second save returns the same id, so setUser updates the saved user instead of adding
    // another.
    assertEquals(id, connection.setUser(user));
    assertEquals("Zion", connection.getUser(id).getOffice());
    // Opening and closing a connection as the new user checks that the password set before saving
    // was stored.
    dataSource("neo", "matrix").getConnection().close();
    // Two new users get different passwords, so newUser fills in a generated one instead of a
    // fixed value.
    assertNotEquals(connection.newUser("a").getPassword(), connection.newUser("b").getPassword());
    assertTrue(new JaxWsFileroUser(new UserDefType()).isNew());
  }

  @Test
  void groups() {
    assertTrue(connection.getUserGroupNames().containsAll(List.of("Administrators", "Readers")));
    assertTrue(connection.getUserGroups().stream().anyMatch(g -> g.getName().equals("Readers")));
    FileroUserGroup readers = connection.getUserGroup("Readers");
    assertEquals(List.of("reader"), readers.getMembers());
    // Members come both as login names and as user ids; id 2 is "reader", as getUser(2L) showed
    // above.
    assertEquals(List.of(2L), readers.getMemberIds());
    assertEquals("Administrators", connection.getUserGroup(11L).getName());
    assertNull(connection.getUserGroup("Nobody"));

    FileroUserGroup group = connection.newUserGroup("Editors");
    assertTrue(group.isNew());
    group.setDescription("May edit");
    long id = connection.setUserGroup(group);
    assertEquals("May edit", connection.getUserGroup("Editors").getDescription());
    assertEquals("Editors", connection.getUserGroup(id).getName());
    assertTrue(new JaxWsFileroUserGroup(new GroupType()).isNew());
  }
}
