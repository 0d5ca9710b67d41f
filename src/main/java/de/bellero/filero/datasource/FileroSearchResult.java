/*
 * Immutable search outcome: the expression, two measured durations, whether deleted records were
 * included, and items that each pair a record id with a class name.
 */
package de.bellero.filero.datasource;

import java.time.Duration;
import java.util.List;

public class FileroSearchResult {

  private final String searchExpression;
  private final Duration searchTime;
  private final Duration adminTime;
  private final boolean findDeleted;
  private final List<Item> items;

  public FileroSearchResult(String searchExpression, Duration searchTime, Duration adminTime,
      boolean findDeleted, List<Item> items) {
    this.searchExpression = searchExpression;
    this.searchTime = searchTime;
    this.adminTime = adminTime;
    this.findDeleted = findDeleted;
    // List.copyOf throws NullPointerException for a null list or element, ignores later changes to
    // the caller's list, and makes getItems unmodifiable.
    this.items = List.copyOf(items);
  }

  public String getSearchExpression() {
    return searchExpression;
  }

  public Duration getSearchTime() {
    return searchTime;
  }

  public Duration getAdminTime() {
    return adminTime;
  }

  public boolean isFindDeleted() {
    return findDeleted;
  }

  public List<Item> getItems() {
    return items;
  }

  public static class Item {

    private final long id;
    private final String className;

    public Item(long id, String className) {
      this.id = id;
      this.className = className;
    }

    public long getId() {
      return id;
    }

    public String getClassName() {
      return className;
    }
  }
}
