/*
 * Creates connections by pairing a pooled or new JAX-WS port with a pooled or freshly logged-in
 * ticket, and takes both back through releaseConnection. The data source also owns the caches its
 * connections share. The class, catalog and archive node caches are handed out directly. The
 * record, user and group caches are reached only through get, offer and invalidate methods that
 * copy entries through JAXB. Web service failures become FileroException, flagged temporary when
 * an I/O error caused them.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.GroupType;
import com.filero4.jaxws.Login;
import com.filero4.jaxws.LoginResponse;
import com.filero4.jaxws.ObjectFactory;
import com.filero4.jaxws.RecordApiMetaInfoType;
import com.filero4.jaxws.StatusType;
import com.filero4.jaxws.UserDefType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.ws.Ticket;
import de.bellero.filero.datasource.ws.WebServiceOperation;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.WebServiceException;

/**
 * Data source that reaches the server over the JAX-WS stubs. Pools idle stubs and tickets and
 * keeps the caches that its connections read and fill.
 */
public class JaxWsFileroDataSource implements FileroDataSource
{

  /**
   * Built once for the generated types and shared by every copy; the context is thread-safe, while
   * copy makes a new marshaller and unmarshaller per call because those are not.
   */
  private static final JAXBContext JAXB_CONTEXT;

  static {
    try {
      JAXB_CONTEXT = JAXBContext.newInstance(ObjectFactory.class);
    } catch (final JAXBException ex) {
      // A failure here leaves the class unusable and surfaces as ExceptionInInitializerError on
      // first use.
      throw new ExceptionInInitializerError(ex);
    }
  }

  private final String baseUrl;
  private final String username;
  private final String password;
  private final ParsedConf parsedConf;

  /**
   * Idle ports and tickets, used as stacks through push and poll so the most recently released one
   * is reused first; each deque is guarded by its own lock.
   */
  private final Deque<JaxWsStubHolder> idleStubs = new ArrayDeque<>();
  private final Deque<Ticket> idleTickets = new ArrayDeque<>();

  private final Cache<String, FileroClass> classCache = newCache();
  private final Cache<String, FileroCatalog> catalogCache = newCache();
  private final Cache<String, Long> archiveNodeIdCache = newCache();
  private final Cache<Long, String> archiveNodePathCache = newCache();
  // the record, user and group caches hold copies and hand out copies
  private final Cache<Long, RecordApiMetaInfoType> recordCache = newCache();
  private final Cache<Long, UserDefType> usersById = newCache();
  private final Cache<String, UserDefType> usersByName = newCache();
  private final Cache<Long, GroupType> groupsById = newCache();
  private final Cache<String, GroupType> groupsByName = newCache();

  public JaxWsFileroDataSource(final String baseUrl, final String username, final String password,
                               final Map<String, Object> configuration)
  {
    this.baseUrl = baseUrl;
    this.username = username;
    this.password = password;
    this.parsedConf = new ParsedConf(configuration);
  }

  @Override
  public JaxWsFileroConnection getConnection()
      throws FileroException
  {
    JaxWsStubHolder stub;
    // Only the poll is locked; a new port is built outside the lock, so other threads are not held
    // up.
    synchronized (this.idleStubs) {
      stub = this.idleStubs.poll();
    }
    if (stub == null) {
      stub = new JaxWsStubHolder(this.baseUrl);
    }
    Ticket ticket;
    synchronized (this.idleTickets) {
      // Invalidated tickets are dropped as they come off the stack; the loop stops at the first
      // valid ticket or at an empty pool.
      do {
        ticket = this.idleTickets.poll();
      } while (ticket != null && !ticket.isValid());
    }
    if (ticket == null) {
      // With no valid ticket left, a login runs on the port just taken. If it throws, no
      // connection exists and that port is not returned to the pool.
      ticket = login(stub);
    }
    return new JaxWsFileroConnection(this, stub, ticket);
  }

  void releaseConnection(final JaxWsStubHolder stub, final Ticket ticket)
  {
    synchronized (this.idleStubs) {
      this.idleStubs.push(stub);
    }
    // The port always goes back, but a ticket invalidated while the connection was in use is
    // dropped rather than pooled.
    if (ticket.isValid()) {
      synchronized (this.idleTickets) {
        this.idleTickets.push(ticket);
      }
    }
  }

  private Ticket login(final JaxWsStubHolder stub)
  {
    final Login req = new Login();
    req.setUsername(this.username);
    req.setPassword(this.password);
    try {
      final LoginResponse resp = stub.getApi().login(req);
      final StatusType status = resp.getStatus();
      // Any status code other than 1 becomes a FileroException carrying the server's message and
      // code, flagged as not temporary.
      if (status.getCode() != 1L) {
        throw new FileroException(status.getMsg(), status.getCode(), false);
      }
      return new Ticket(resp.getTicket(), this.username, true);
    } catch (final WebServiceException ex) {
      throw handleWebServiceException(WebServiceOperation.Login, ex);
    }
  }

  /**
   * Walks the cause chain and stops at the first IOException: a WebServiceException caused by a
   * ConnectException is flagged temporary, and one with no IOException in its chain is not.
   */
  FileroException handleWebServiceException(final WebServiceOperation operation, final WebServiceException ex)
  {
    boolean temporary = false;
    for (Throwable cause = ex; cause != null && !temporary; cause = cause.getCause()) {
      temporary = cause instanceof IOException;
    }
    final FileroException fileroException =
        new FileroException(operation + " failed at " + this.baseUrl + ": " + ex.getMessage(), null, temporary);
    fileroException.initCause(ex);
    return fileroException;
  }

  /**
   * WsFileroConnection looks up its logger by the data source's class name, so connection call
   * logs go to this same logger.
   */
  Logger getLogger()
  {
    return Logger.getLogger(getClass().getName());
  }

  ParsedConf getParsedConf()
  {
    return this.parsedConf;
  }

  String getEndpointBaseUrl()
  {
    return this.baseUrl;
  }

  Cache<String, FileroClass> getClassCache()
  {
    return this.classCache;
  }

  Cache<String, FileroCatalog> getCatalogCache()
  {
    return this.catalogCache;
  }

  Cache<String, Long> getArchiveNodeIdCache()
  {
    return this.archiveNodeIdCache;
  }

  Cache<Long, String> getArchiveNodePathCache()
  {
    return this.archiveNodePathCache;
  }

  RecordApiMetaInfoType recordCacheGet(final long id)
  {
    return copy(this.recordCache.getIfPresent(id));
  }

  /**
   * The record is copied before it is stored, so later edits by the caller do not change the
   * cached server state.
   */
  void recordCacheOffer(final RecordApiMetaInfoType record)
  {
    this.recordCache.put(record.getId(), copy(record));
  }

  void recordCacheInvalidate(final long id)
  {
    this.recordCache.invalidate(id);
  }

  UserDefType userCacheGet(final String userName)
  {
    return copy(this.usersByName.getIfPresent(userName));
  }

  UserDefType userCacheGet(final long id)
  {
    return copy(this.usersById.getIfPresent(id));
  }

  void userCacheOffer(final UserDefType user)
  {
    final UserDefType copy = copy(user);
    // One copy is stored under both the id and the login name, and every get copies again, so the
    // shared entry is never handed out.
    this.usersById.put(copy.getId(), copy);
    this.usersByName.put(copy.getLoginname(), copy);
  }

  void userCacheInvalidate(final long id, final String userName)
  {
    // also drops the entry under a former name
    final UserDefType old = this.usersById.getIfPresent(id);
    if (old != null) {
      this.usersByName.invalidate(old.getLoginname());
    }
    this.usersById.invalidate(id);
    this.usersByName.invalidate(userName);
  }

  GroupType groupCacheGet(final String name)
  {
    return copy(this.groupsByName.getIfPresent(name));
  }

  GroupType groupCacheGet(final long id)
  {
    return copy(this.groupsById.getIfPresent(id));
  }

  void groupCacheOffer(final GroupType group)
  {
    final GroupType copy = copy(group);
    this.groupsById.put(copy.getId(), copy);
    this.groupsByName.put(copy.getName(), copy);
  }

  void groupCacheInvalidate(final long id, final String name)
  {
    final GroupType old = this.groupsById.getIfPresent(id);
    if (old != null) {
      this.groupsByName.invalidate(old.getName());
    }
    this.groupsById.invalidate(id);
    this.groupsByName.invalidate(name);
  }

  private static <K, V> Cache<K, V> newCache()
  {
    // Each cache drops an entry ten minutes after it was written and holds at most 10000 entries.
    return CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(10000).build();
  }

  // deep copy of a generated object: a round trip through XML
  @SuppressWarnings("unchecked")
  private static <T> T copy(final T object)
  {
    if (object == null) {
      return null;
    }
    try {
      final Class<T> type = (Class<T>) object.getClass();
      final DOMResult xml = new DOMResult();
      // Wrapping the object in a JAXBElement under a made-up name lets types without a root
      // element annotation be marshalled; unmarshalling with the explicit type reads the value
      // back whatever that name is.
      JAXB_CONTEXT.createMarshaller().marshal(new JAXBElement<>(new QName("copy"), type, object), xml);
      return JAXB_CONTEXT.createUnmarshaller().unmarshal(xml.getNode(), type).getValue();
    } catch (final JAXBException ex) {
      throw new FileroException("Failed to copy a cache entry.", ex);
    }
  }

  /**
   * The configuration the provider was given.
   */
  static class ParsedConf
  {

    private final String messageDomain;

    ParsedConf(final Map<String, Object> configuration)
    {
      // A null configuration leaves the message domain null; a value that is present but not a
      // String throws ClassCastException here.
      this.messageDomain = configuration != null ? (String) configuration.get("messageDomain") : null;
    }

    String getMessageDomain()
    {
      return this.messageDomain;
    }

  }

}
