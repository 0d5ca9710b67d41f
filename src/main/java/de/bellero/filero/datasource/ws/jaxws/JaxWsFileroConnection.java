/*
 * Carries out each connection operation over generated JAX-WS request and response types. Each
 * public operation checks that the connection is still open, builds a request carrying the ticket
 * bytes, and calls the stub's API between beforeWebServiceCall and afterWebServiceCall. It then
 * checks the returned status and converts the result into the data source's own record, class,
 * user, group, stream and report types. The stub and ticket belong to this connection until close
 * hands them back to the data source and clears them; after that, every ticket-checked method
 * fails. Records, classes, archive nodes, users and groups are read through caches kept by the
 * data source, which are filled after successful reads and invalidated after writes. Non-success
 * statuses become typed exceptions in checkStatus, which can also mark the ticket invalid and
 * attach translated messages.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.AddDocument;
import com.filero4.jaxws.AddDocumentResponse;
import com.filero4.jaxws.ArchiveDescType;
import com.filero4.jaxws.ArrayOfAttributeApiType;
import com.filero4.jaxws.ArrayOfIntegerType;
import com.filero4.jaxws.ArrayOfKeyValuePairType;
import com.filero4.jaxws.ArrayOfMatchingAttributeType;
import com.filero4.jaxws.ArrayOfRecordApiType;
import com.filero4.jaxws.ArrayOfStringType;
import com.filero4.jaxws.ArrayOfincludeClassesItemStringType;
import com.filero4.jaxws.AttributeApiType;
import com.filero4.jaxws.CatalogPartType;
import com.filero4.jaxws.ClassDefinitionType;
import com.filero4.jaxws.DeleteRecord;
import com.filero4.jaxws.DeleteRecordResponse;
import com.filero4.jaxws.DocumentPropertiesType;
import com.filero4.jaxws.ExactSearch;
import com.filero4.jaxws.ExactSearchResponse;
import com.filero4.jaxws.FileroSystemInformationType;
import com.filero4.jaxws.GetArchiveNodeIdPath;
import com.filero4.jaxws.GetArchiveNodeIdPathResponse;
import com.filero4.jaxws.GetCatalogPart;
import com.filero4.jaxws.GetCatalogPartResponse;
import com.filero4.jaxws.GetChildrenAsIdClassNamePair;
import com.filero4.jaxws.GetChildrenAsIdClassNamePairResponse;
import com.filero4.jaxws.GetClassDefinition;
import com.filero4.jaxws.GetClassDefinitionResponse;
import com.filero4.jaxws.GetFileroSystemInformation;
import com.filero4.jaxws.GetFileroSystemInformationResponse;
import com.filero4.jaxws.GetFileroTranslation;
import com.filero4.jaxws.GetFileroTranslationResponse;
import com.filero4.jaxws.GetGroup;
import com.filero4.jaxws.GetGroupNames;
import com.filero4.jaxws.GetGroupNamesResponse;
import com.filero4.jaxws.GetGroupResponse;
import com.filero4.jaxws.GetGroups;
import com.filero4.jaxws.GetGroupsResponse;
import com.filero4.jaxws.GetRecordApiMetaInfo;
import com.filero4.jaxws.GetRecordApiMetaInfoResponse;
import com.filero4.jaxws.GetRecordApiMetaInfos;
import com.filero4.jaxws.GetRecordApiMetaInfosResponse;
import com.filero4.jaxws.GetReportingTemplates;
import com.filero4.jaxws.GetReportingTemplatesResponse;
import com.filero4.jaxws.GetStreamMetaData;
import com.filero4.jaxws.GetStreamMetaDataResponse;
import com.filero4.jaxws.GetThumbnail;
import com.filero4.jaxws.GetThumbnailResponse;
import com.filero4.jaxws.GetUser;
import com.filero4.jaxws.GetUserNames;
import com.filero4.jaxws.GetUserNamesResponse;
import com.filero4.jaxws.GetUserObjectDesc;
import com.filero4.jaxws.GetUserObjectDescResponse;
import com.filero4.jaxws.GetUserObjectDescs;
import com.filero4.jaxws.GetUserObjectDescsResponse;
import com.filero4.jaxws.GetUserResponse;
import com.filero4.jaxws.GetUsers;
import com.filero4.jaxws.GetUsersResponse;
import com.filero4.jaxws.GlobalSearch;
import com.filero4.jaxws.GlobalSearchResponse;
import com.filero4.jaxws.GroupType;
import com.filero4.jaxws.IdClassNamePairType;
import com.filero4.jaxws.KeyValuePairType;
import com.filero4.jaxws.MatchingAttributeType;
import com.filero4.jaxws.MoveRecord;
import com.filero4.jaxws.MoveRecordResponse;
import com.filero4.jaxws.NewGroup;
import com.filero4.jaxws.NewGroupResponse;
import com.filero4.jaxws.NewRecordApi;
import com.filero4.jaxws.NewRecordApiResponse;
import com.filero4.jaxws.NewUser;
import com.filero4.jaxws.NewUserResponse;
import com.filero4.jaxws.OpenStream;
import com.filero4.jaxws.OpenStreamResponse;
import com.filero4.jaxws.OpenTextStream;
import com.filero4.jaxws.OpenTextStreamResponse;
import com.filero4.jaxws.PairOfGetFileroTranslationResultKeyStringType;
import com.filero4.jaxws.RecordApiMetaInfoType;
import com.filero4.jaxws.RecordApiType;
import com.filero4.jaxws.ReportWeaverTemplateType;
import com.filero4.jaxws.RunReportPdf;
import com.filero4.jaxws.RunReportPdfResponse;
import com.filero4.jaxws.SearchType;
import com.filero4.jaxws.SetGroup;
import com.filero4.jaxws.SetGroupResponse;
import com.filero4.jaxws.SetRecordApi;
import com.filero4.jaxws.SetRecordApiResponse;
import com.filero4.jaxws.SetRecordApiStructure;
import com.filero4.jaxws.SetRecordApiStructureResponse;
import com.filero4.jaxws.SetStream;
import com.filero4.jaxws.SetStreamResponse;
import com.filero4.jaxws.SetTextStream;
import com.filero4.jaxws.SetTextStreamResponse;
import com.filero4.jaxws.SetUser;
import com.filero4.jaxws.SetUserResponse;
import com.filero4.jaxws.StatusType;
import com.filero4.jaxws.StreamMetaDataType;
import com.filero4.jaxws.StreamType;
import com.filero4.jaxws.TypeRuleType;
import com.filero4.jaxws.UserDefType;
import com.filero4.jaxws.UserObjectDescType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroFileStream;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroReportTemplate;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.FileroSystemInformation;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.impl.FileroCatalogImpl;
import de.bellero.filero.datasource.impl.FileroRecordDescImpl;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;
import de.bellero.filero.datasource.util.ArgChecks;
import de.bellero.filero.datasource.ws.DataTypeConversion;
import de.bellero.filero.datasource.ws.Ticket;
import de.bellero.filero.datasource.ws.WebServiceOperation;
import de.bellero.filero.datasource.ws.WsFileroConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.WebServiceException;

/**
 * FILERO connection which accesses FILERO via the JAX-WS web service stubs. Extends
 * {@link WsFileroConnection}.
 */
public class JaxWsFileroConnection extends WsFileroConnection
{

  /**
   * Placeholder for stream content in web service call logs.
   */
  private static final String OMITTED_TEXT = "OMITTED";

  /**
   * Placeholder for stream content in web service call logs.
   */
  private static final byte[] OMITTED_BYTES = OMITTED_TEXT.getBytes(StandardCharsets.UTF_8);

  /**
   * JaxWS-specific type rule set which requests only the supported field types.
   */
  private static final TypeRuleType GET_RECORD_RULE_SET;

  // static code init block
  static {
    // Built once when the class loads and shared by getRecord and getRecords on every connection.
    // It lists the superclass's SUPPORTED_NON_STREAM_FIELD_TYPES as the only types wanted, so
    // reads never ask for any other attribute type.
    GET_RECORD_RULE_SET = new TypeRuleType();
    final ArrayOfStringType types = new ArrayOfStringType();
    types.getString().addAll(SUPPORTED_NON_STREAM_FIELD_TYPES);
    GET_RECORD_RULE_SET.setTypesWanted(types);
  }

  /**
   * The stub through which every call reaches the API. close sets it to null, and close checks
   * that null to return early on a second call.
   */
  private JaxWsStubHolder stub;

  /**
   * Package-private, so connections are created inside this package. The stub and ticket passed in
   * stay with this connection until close hands both back to the data source.
   */
  JaxWsFileroConnection(final JaxWsFileroDataSource dataSource, final JaxWsStubHolder stub, final Ticket ticket)
  {
    super(dataSource, ticket);
    this.stub = stub;
  }

  /**
   * Narrows the inherited data source to the JAX-WS one, which this class needs for its caches,
   * configuration, logger and handleWebServiceException. The cast holds because the constructor
   * only accepts a JaxWsFileroDataSource.
   */
  @Override
  protected JaxWsFileroDataSource getDataSource()
  {
    return (JaxWsFileroDataSource) super.getDataSource();
  }

  /**
   * Reads the server's version and build fields in one request; unlike most operations here, it
   * does no status check.
   */
  @Override
  public FileroSystemInformation getSystemInformation()
      throws FileroException
  {
    checkTicket();

    final GetFileroSystemInformation req = new GetFileroSystemInformation();
    // The ticket is read only after checkTicket, so a closed connection fails with
    // IllegalStateException rather than a NullPointerException on this.ticket.
    req.setTicket(this.ticket.getBytes());
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetSystemInformation);
      // resp starts as null so the finally block can still pass it to afterWebServiceCall when the
      // call throws; the hook then receives null. The same shape repeats for every call below.
      GetFileroSystemInformationResponse resp = null;
      try {
        resp = this.stub.getApi().getFileroSystemInformation(req);
      } finally {
        // Runs in finally so each beforeWebServiceCall is matched by an afterWebServiceCall,
        // whether the stub call returns or throws.
        afterWebServiceCall(resp, WebServiceOperation.GetSystemInformation);
      }
      // No status is checked for this operation; the version fields are copied from the result
      // exactly as returned.
      final FileroSystemInformationType sysInfo = resp.getGetFileroSystemInformationResult();

      return new FileroSystemInformation(sysInfo.getMajor(),
          sysInfo.getMinor(),
          sysInfo.getLastPatchLevel(),
          sysInfo.getBuild(),
          sysInfo.getBuildDate(),
          sysInfo.getBuildTime());
    } catch (final WebServiceException ex) {
      // A transport failure is not thrown as is. The data source turns the WebServiceException
      // into the exception thrown here, tagged with the operation, and the other operations follow
      // the same pattern.
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetSystemInformation, ex);
    }
  }

  /**
   * Runs a search by expression and returns its hits as id and class name pairs, plus the server's
   * timing figures.
   */
  @Override
  public FileroSearchResult globalSearch(final FileroSearchType type, final String searchExpression)
      throws FileroException
  {
    ArgChecks.notNull(type, "type");
    ArgChecks.notNull(searchExpression, "searchExpression");
    checkTicket();

    final GlobalSearch req = new GlobalSearch();
    req.setTicket(this.ticket.getBytes());

    // prepare search type
    final String wsType;
    // Maps the enum to the strings the request expects. Any other FileroSearchType fails here with
    // a FileroException before any request is sent.
    switch (type) {
    case ALL_VERSIONS:
      wsType = "AllVersions";
      break;
    case CURRENT_VERSION:
      wsType = "CurrentVersion";
      break;
    default:
      throw new FileroException("search type " + type + " not yet implemented");
    }
    req.setType(wsType);

    req.setExpr(searchExpression);
    // getAll is set to false on every global search; this method offers no way to change it.
    req.setGetAll(false);

    // The level check keeps String.format from running at all when FINE logging is off.
    if (getDataSource().getLogger().isLoggable(Level.FINE)) {
      getDataSource().getLogger().fine(String.format("search expression: %s", searchExpression));
    }

    try {
      // Unlike most calls, the hook also receives the search expression as extra context.
      beforeWebServiceCall(req, WebServiceOperation.GlobalSearch, searchExpression);
      GlobalSearchResponse resp = null;
      try {
        resp = this.stub.getApi().globalSearch(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GlobalSearch);
      }
      // A status other than 1 throws inside checkStatus, so parseSearchResult only ever sees the
      // result of a successful search.
      checkStatus(resp.getStatus(), WebServiceOperation.GlobalSearch);

      final SearchType search = resp.getGlobalSearchResult();
      return parseSearchResult(search);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GlobalSearch, ex);
    }
  }

  /**
   * Works like globalSearch, but also sends attribute values that hits must match exactly.
   */
  @Override
  public FileroSearchResult exactSearch(final FileroSearchType type, final String searchExpression,
                                        final Map<String, Object> exactValues)
      throws FileroException
  {
    // Logs at SEVERE on every call, through a logger named after FileroDataSource rather than the
    // data source's own logger.
    Logger.getLogger(FileroDataSource.class.getName()).log(Level.SEVERE,
        "This method will be removed in the future.");

    ArgChecks.notNull(type, "type");
    ArgChecks.notNull(searchExpression, "searchExpression");
    checkTicket();

    final ExactSearch req = new ExactSearch();
    req.setTicket(this.ticket.getBytes());

    // prepare search type
    final String wsType;
    // Same enum-to-string mapping as globalSearch. An unsupported type fails before exactValues is
    // read.
    switch (type) {
    case ALL_VERSIONS:
      wsType = "AllVersions";
      break;
    case CURRENT_VERSION:
      wsType = "CurrentVersion";
      break;
    default:
      throw new FileroException("search type " + type + " not yet implemented");
    }
    req.setType(wsType);

    req.setExpr(searchExpression);

    // prepare search values
    final ArrayOfMatchingAttributeType matAtList = new ArrayOfMatchingAttributeType();
    // The list is attached to the request before it is filled; the entries added in the loop still
    // reach the request because it holds the same list object.
    req.setAttributesToMatch(matAtList);
    // exactValues is not checked and must not be null. Each entry becomes one attribute to match,
    // in the map's iteration order.
    for (final Map.Entry<String, Object> entry : exactValues.entrySet()) {
      final MatchingAttributeType matAt = new MatchingAttributeType();
      final String attributeName = entry.getKey();
      matAt.setName(attributeName);
      // No class definition is consulted here, so the string form of the value is guessed from the
      // Java type of the object.
      matAt.setValue(DataTypeConversion.formatValueGuessed(entry.getValue()));
      matAtList.getMatchingAttribute().add(matAt);
    }

    if (getDataSource().getLogger().isLoggable(Level.FINE)) {
      getDataSource().getLogger().fine(String.format("search expression: %s", searchExpression));
    }

    try {
      // Unlike globalSearch, the hook gets no extra context here, only the request and the
      // operation.
      beforeWebServiceCall(req, WebServiceOperation.ExactSearch);
      ExactSearchResponse resp = null;
      try {
        resp = this.stub.getApi().exactSearch(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.ExactSearch);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.ExactSearch);

      final SearchType search = resp.getExactSearchResult();
      return parseSearchResult(search);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.ExactSearch, ex);
    }
  }

  /**
   * Parse a web service-level search result.
   * 
   * @param search
   *          Search result.
   * 
   * @return The parsed search result.
   * 
   * @throws FileroException
   *           If anything goes wrong.
   */
  private FileroSearchResult parseSearchResult(final SearchType search)
      throws FileroException
  {
    // Both times arrive as decimal strings of seconds. Multiplying by 1000 and casting to long
    // truncates to whole milliseconds, so "1.2347" becomes 1234 ms.
    Duration searchTime;
    Duration adminTime;
    try {
      searchTime = Duration.ofMillis((long) (Double.parseDouble(search.getSearchTime()) * 1000));
      adminTime = Duration.ofMillis((long) (Double.parseDouble(search.getAdminTime()) * 1000));
    } catch (NumberFormatException ex) {
      String msg = "Failed to parse FILERO response.";
      throw new FileroException(msg, ex);
    }

    final List<FileroSearchResult.Item> items = new ArrayList<>();
    // Each result string joins an id and a class name with "||", so "4711||Invoice" gives id 4711
    // and class name Invoice. Only the first "||" splits, so the class part may itself contain it.
    for (String result : search.getResult()) {
      int index = result.indexOf("||");
      long id = Long.parseLong(result.substring(0, index));
      String className = result.substring(index + "||".length());
      items.add(new FileroSearchResult.Item(id, className));
    }
    // Items keep the server's order. The expression stored in the result is the one echoed in the
    // response, not the caller's argument.
    return new FileroSearchResult(search.getSearchExpression(),
        searchTime,
        adminTime,
        search.isFindDeleted(),
        items);
  }

  /**
   * Asks the server to build a record of the class below the given archive node without saving it.
   * The record comes back ready for attribute edits and a later setRecord or setRecords.
   */
  @Override
  public FileroRecord newRecord(final String className, final String archiveNodePath)
      throws FileroException
  {
    ArgChecks.notNull(className, "className");
    ArgChecks.notNull(archiveNodePath, "archiveNodePath");
    checkTicket();

    try {
      final NewRecordApi req = new NewRecordApi();
      req.setTicket(this.ticket.getBytes());
      req.setClassName(className);
      req.setArchiveNode(archiveNodePath != null ? archiveNodePath : "0");
      // The request asks the server not to save (saveToDB false), and nothing in this method saves
      // the record; it is sent only by a later setRecord or setRecords call.
      req.setSaveToDB(false);

      beforeWebServiceCall(req, WebServiceOperation.NewRecord, className);
      NewRecordApiResponse resp = null;
      try {
        resp = this.stub.getApi().newRecordApi(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.NewRecord);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.NewRecord);

      // Resolved only after the status check, so a failed creation makes no class lookup. For a
      // non-primary ticket, the class is read through a separate primary connection.
      final FileroClass fileroClass = getFileroClassAsPrimary(className);

      // The creation result carries no meta info, so its fields are copied one by one into a
      // RecordApiMetaInfoType, the form JaxWsFileroRecord is built from. Any fields not copied
      // keep their defaults.
      final RecordApiMetaInfoType recordWs = new RecordApiMetaInfoType();
      final RecordApiType recordWsNoMeta = resp.getNewRecordApiResult();
      recordWs.setArchiveNodeId(recordWsNoMeta.getArchiveNodeId());
      recordWs.setArchiveNodePath(recordWsNoMeta.getArchiveNodePath());
      recordWs.setAttributes(recordWsNoMeta.getAttributes());
      recordWs.setClassname(recordWsNoMeta.getClassname());
      recordWs.setId(recordWsNoMeta.getId());
      recordWs.setParentId(recordWsNoMeta.getParentId());
      final JaxWsFileroRecord record = new JaxWsFileroRecord(recordWs, fileroClass);
      // Id 0 marks a record the server has not stored yet. It takes a temporary id from
      // NEXT_TEMP_ID, which getAndDecrement counts downward; setRecord later sends such a negative
      // id as 0 again.
      if (record.getId() == 0L) {
        record.setTemporaryId(NEXT_TEMP_ID.getAndDecrement());
      }
      return record;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.NewRecord, ex);
    }
  }

  /**
   * Returns the record with the given id, or null when the server reports it missing. The record
   * cache is consulted first, and successful reads are offered to it.
   */
  @Override
  public FileroRecord getRecord(final long id)
      throws FileroException
  {
    checkTicket();

    try {
      // try cache first
      RecordApiMetaInfoType wsRecord = getDataSource().recordCacheGet(id);
      // get from FILERO if necessary
      if (wsRecord == null) {
        // A request is sent only on a cache miss. It uses the same shared rule set as getRecords,
        // so both fill the cache with records read under the same type rules.
        final GetRecordApiMetaInfo req = new GetRecordApiMetaInfo();
        req.setTicket(this.ticket.getBytes());
        req.setId(id);
        req.setRuleSet(GET_RECORD_RULE_SET);

        beforeWebServiceCall(req, WebServiceOperation.GetRecordApiMetaInfo, id);
        GetRecordApiMetaInfoResponse resp = null;
        try {
          resp = this.stub.getApi().getRecordApiMetaInfo(req);
        } finally {
          afterWebServiceCall(resp, WebServiceOperation.GetRecordApiMetaInfo);
        }
        // no record found?
        final StatusType status = resp.getStatus();
        // Status 5002 skips both checkStatus and the cache offer, which leaves wsRecord null so
        // the method returns null. Any other non-success status throws inside checkStatus.
        if (status.getCode() != 5002L) {
          checkStatus(resp.getStatus(), WebServiceOperation.GetRecordApiMetaInfo);
          wsRecord = resp.getGetRecordApiMetaInfoResult();
          // Offered to the cache so a later getRecord or getRecords for this id may skip the call.
          // Writes in this class invalidate the entry again.
          getDataSource().recordCacheOffer(wsRecord);
        }
      }

      if (wsRecord == null) {
        return null;
      }

      // A new JaxWsFileroRecord is built on every call, including cache hits, with its class
      // resolved by name through getFileroClassAsPrimary.
      final FileroClass fileroClass = getFileroClassAsPrimary(wsRecord.getClassname());
      return new JaxWsFileroRecord(wsRecord, fileroClass);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetRecordApiMetaInfo, ex);
    }
  }

  /**
   * Batch form of getRecord: cached ids are served locally, the rest come from one request, and
   * the result lines up with the input ids.
   */
  @Override
  public List<FileroRecord> getRecords(final Collection<Long> ids)
      throws FileroException
  {
    ArgChecks.noNulls(ids, "ids");
    checkTicket();

    // The result holds exactly one entry per input id, in input order, with null wherever no
    // record was found.
    final List<FileroRecord> records = new ArrayList<>(ids.size());

    try {
      // try cache first
      final Map<Long, RecordApiMetaInfoType> cachedRecords = new HashMap<>();
      final ArrayOfIntegerType reqIds = new ArrayOfIntegerType();
      // Splits the ids into cache hits and ids to fetch. A duplicate id that misses the cache is
      // added to the request twice.
      for (final long id : ids) {
        final RecordApiMetaInfoType cacheEntry = getDataSource().recordCacheGet(id);
        if (cacheEntry != null) {
          cachedRecords.put(cacheEntry.getId(), cacheEntry);
        } else {
          reqIds.getInteger().add(id);
        }
      }

      Map<Long, RecordApiMetaInfoType> recordsById;
      // get missing records from FILERO
      if (!reqIds.getInteger().isEmpty()) {
        // One batch request covers all cache misses. When every id was cached, no call is made and
        // the map of cached entries is used directly.
        final GetRecordApiMetaInfos req = new GetRecordApiMetaInfos();
        req.setTicket(this.ticket.getBytes());
        req.setRuleSet(GET_RECORD_RULE_SET);
        req.setIds(reqIds);

        // The hook context counts all requested ids, cached ones included, not only those sent in
        // this request.
        beforeWebServiceCall(req, WebServiceOperation.GetRecordApiMetaInfos, ids.size() + " records");
        GetRecordApiMetaInfosResponse resp = null;
        try {
          resp = this.stub.getApi().getRecordApiMetaInfos(req);
        } finally {
          afterWebServiceCall(resp, WebServiceOperation.GetRecordApiMetaInfos);
        }
        checkStatus(resp.getStatus(), WebServiceOperation.GetRecordApiMetaInfos);

        recordsById = new HashMap<>();
        // Fetched records are indexed by their own id, and each is offered to the cache. Ids the
        // server does not return stay absent and become null entries below.
        for (final RecordApiMetaInfoType record : resp.getGetRecordApiMetaInfosResult()) {
          recordsById.put(record.getId(), record);
          getDataSource().recordCacheOffer(record);
        }
        // add cached records if necessary
        if (!cachedRecords.isEmpty()) {
          // Cached entries go into the same map, so the final loop looks up every id in one place.
          recordsById.putAll(cachedRecords);
        }

        // everything in cache
      } else {
        recordsById = cachedRecords;
      }

      // Walks the caller's ids rather than the map, which keeps input order and repeats a record
      // for every repeated id.
      for (final long id : ids) {
        final RecordApiMetaInfoType recordWs = recordsById.get(id);
        if (recordWs != null) {
          final FileroClass fileroClass = getFileroClassAsPrimary(recordWs.getClassname());
          records.add(new JaxWsFileroRecord(recordWs, fileroClass));
        } else {
          records.add(null);
        }
      }
      return records;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetRecordApiMetaInfos, ex);
    }
  }

  /**
   * Returns a lightweight descriptor of one record, or null when it is missing. No cache is
   * involved.
   */
  @Override
  public FileroRecordDesc getRecordDescriptor(final long id)
      throws FileroException
  {
    checkTicket();

    try {
      final GetUserObjectDesc req = new GetUserObjectDesc();
      req.setTicket(this.ticket.getBytes());
      req.setId(id);

      beforeWebServiceCall(req, WebServiceOperation.GetUserObjectDesc, id);
      GetUserObjectDescResponse resp = null;
      try {
        resp = this.stub.getApi().getUserObjectDesc(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUserObjectDesc);
      }

      // The status is read before checkStatus so that 5002 can return null; checkStatus would
      // otherwise raise FileroNotFoundException for that code.
      final StatusType status = resp.getStatus();

      // no record found?
      if (status.getCode() == 5002L) {
        return null;
      }

      checkStatus(resp.getStatus(), WebServiceOperation.GetUserObjectDesc);
      final UserObjectDescType wsRecord = resp.getGetUserObjectDescResult();

      // A successful status that carries no result is treated like a missing record.
      if (wsRecord == null) {
        return null;
      }

      // Parent ids of 0 or below become null in the descriptor; only a positive id is kept as a
      // parent.
      final Long parentId = wsRecord.getParentId() > 0L ? wsRecord.getParentId() : null;

      // The archive node id and the qualified name are both read from the nested archive node
      // description of the result.
      return new FileroRecordDescImpl(wsRecord.getId(),
          parentId,
          wsRecord.getClassName(),
          wsRecord.getIdentifier(),
          wsRecord.getArchiveNode().getArchiveNodeID(),
          wsRecord.getArchiveNode().getQualifiedArchiveName());
    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUserObjectDesc, ex);
    }
  }

  /**
   * Batch descriptor lookup in a single request, without any cache.
   */
  @Override
  public List<FileroRecordDesc> getRecordDescriptors(final Collection<Long> ids)
      throws FileroException
  {
    ArgChecks.noNulls(ids, "ids");
    checkTicket();

    try {
      final GetUserObjectDescs req = new GetUserObjectDescs();
      req.setTicket(this.ticket.getBytes());
      // All ids go into a single request. Unlike getRecords, there is no cache lookup for
      // descriptors.
      final ArrayOfIntegerType idsContainer = new ArrayOfIntegerType();
      idsContainer.getInteger().addAll(ids);
      req.setIds(idsContainer);

      // Unlike getRecords, the hook gets the id collection itself as context rather than a count.
      beforeWebServiceCall(req, WebServiceOperation.GetUserObjectDescs, ids);
      GetUserObjectDescsResponse resp = null;
      try {
        resp = this.stub.getApi().getUserObjectDescs(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUserObjectDescs);
      }

      // The result does not line up with ids: it lists only what the server returned, in the
      // server's order. With status 5002 it comes back empty, without checkStatus.
      final List<FileroRecordDesc> result = new ArrayList<>();
      final StatusType status = resp.getStatus();

      // no record found?
      if (status.getCode() != 5002L) {

        checkStatus(resp.getStatus(), WebServiceOperation.GetUserObjectDescs);
        final List<UserObjectDescType> wsRecords = resp.getGetUserObjectDescsResult();

        for (final UserObjectDescType wsRecord : wsRecords) {

          // Same parent id rule as in getRecordDescriptor: 0 or below becomes null.
          final Long parentId = wsRecord.getParentId() > 0L ? wsRecord.getParentId() : null;

          result.add(new FileroRecordDescImpl(wsRecord.getId(),
              parentId,
              wsRecord.getClassName(),
              wsRecord.getIdentifier(),
              wsRecord.getArchiveNode().getArchiveNodeID(),
              wsRecord.getArchiveNode().getQualifiedArchiveName()));
        }
      }

      return result;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUserObjectDescs, ex);
    }
  }

  /**
   * Lists the ids of a record's children, optionally limited to one class.
   */
  @Override
  public List<Long> getChildRecordIds(final long parentId, final String fileroClassName)
      throws FileroException
  {
    checkTicket();

    final GetChildrenAsIdClassNamePair req = new GetChildrenAsIdClassNamePair();
    req.setTicket(this.ticket.getBytes());
    req.setId(parentId);
    // Only a non-empty class name adds a class filter; for null or "" the request is sent without
    // one.
    if (fileroClassName != null && !fileroClassName.isEmpty()) {
      final ArrayOfincludeClassesItemStringType includedClasses = new ArrayOfincludeClassesItemStringType();
      req.setIncludeClasses(includedClasses);
      includedClasses.getIncludeClassesItem().add(fileroClassName);
    }

    // Only the id of each returned pair is kept; its class name is dropped.
    final List<Long> ids = new ArrayList<>();
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetChildrenAsIdClassNamePair, parentId);
      GetChildrenAsIdClassNamePairResponse resp = null;
      try {
        resp = this.stub.getApi().getChildrenAsIdClassNamePair(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetChildrenAsIdClassNamePair);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetChildrenAsIdClassNamePair);

      for (final IdClassNamePairType pair : resp.getGetChildrenAsIdClassNamePairResult()) {
        ids.add(pair.getId());
      }
      return ids;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetChildrenAsIdClassNamePair, ex);
    }
  }

  /**
   * Saves one record, either completely or only its changed attributes, and writes the stored id
   * back into the record.
   */
  @Override
  public long setRecord(final FileroRecord record, final boolean changesOnly)
      throws FileroException
  {
    ArgChecks.notNull(record, "record");
    checkTicket();
    // checkRecord runs before anything is built, because recordToWsRecord casts to
    // JaxWsFileroRecord and would otherwise fail with a bare ClassCastException.
    checkRecord(record);

    // With changesOnly set and an unchanged record, no call is made and the record's current id is
    // returned.
    if (changesOnly && !record.isChanged()) {
      return record.getId();
    }

    final SetRecordApi req = new SetRecordApi();
    req.setTicket(this.ticket.getBytes());
    // recordToWsRecord builds a new request object, so the id change below touches only that copy
    // and not the record.
    req.setRec(recordToWsRecord(record, changesOnly));
    // A negative id is the temporary one newRecord assigned. It is sent as 0, the id the server
    // gave that unsaved record.
    if (record.getId() < 0L) {
      req.getRec().setId(0L);
    }

    try {
      // The hook context is the class name and id joined by a colon, for example "Invoice:-3" for
      // an unsaved record.
      beforeWebServiceCall(req, WebServiceOperation.SetRecordApi,
          record.getFileroClassName() + ":" + record.getId());
      SetRecordApiResponse resp = null;
      try {
        resp = this.stub.getApi().setRecordApi(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetRecordApi);
      }
      final StatusType status = resp.getSetRecordApiResult();
      checkStatus(status, WebServiceOperation.SetRecordApi);

      // isNew is asked before doSetId replaces the id, so the entry dropped is the one under the
      // record's stored id. A new record has no entry to drop and is skipped.
      if (!record.isNew()) {
        getDataSource().recordCacheInvalidate(record.getId());
      }

      // The id from the status is written into the record and the changed flag is cleared, so a
      // later changesOnly save of the same object returns early without a call.
      final long id = status.getId();
      ((JaxWsFileroRecord) record).doSetId(id);
      ((JaxWsFileroRecord) record).setChanged(false);
      return id;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetRecordApi, ex);
    }
  }

  /**
   * Saves several records in one request and gives each new record the id the server assigned to
   * it.
   */
  @Override
  public long setRecords(final Collection<FileroRecord> records, final boolean changesOnly)
      throws FileroException
  {
    // Emptiness, nulls and the type of every record are checked before any request is built, so
    // one bad record fails the whole batch without a call.
    ArgChecks.notEmpty(records, "records");
    ArgChecks.noNulls(records, "records");
    checkTicket();
    for (final FileroRecord record : records) {
      checkRecord(record);
    }

    final SetRecordApiStructure req = new SetRecordApiStructure();
    req.setTicket(this.ticket.getBytes());

    final ArrayOfRecordApiType structure = new ArrayOfRecordApiType();
    req.setStructure(structure);
    final List<RecordApiType> wsRecords = structure.getRecordApi();
    // Records are sent in the caller's order, through the same conversion setRecord uses. Unlike
    // setRecord, negative temporary ids are sent as they are, and the response later maps them to
    // the stored ids.
    for (final FileroRecord record : records) {
      wsRecords.add(recordToWsRecord(record, changesOnly));
    }

    try {
      beforeWebServiceCall(req, WebServiceOperation.SetRecordApiStructure, records.size() + " records");
      SetRecordApiStructureResponse resp = null;
      try {
        resp = this.stub.getApi().setRecordApiStructure(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetRecordApiStructure);
      }
      final StatusType status = resp.getSetRecordApiStructureResult();
      checkStatus(status, WebServiceOperation.SetRecordApiStructure);

      // Cache entries are dropped only for records that already existed. This happens before any
      // id is replaced, while each record still holds its old id.
      for (final FileroRecord record : records) {
        if (record.isNew()) {
          continue;
        }
        getDataSource().recordCacheInvalidate(record.getId());
      }

      // The status message carries old-to-new id pairs. Each new record looks up its temporary id
      // there (for example -2 maps to 1502) and is marked unchanged; existing records keep their
      // ids and their changed flags.
      final Map<Long, Long> newIdMapping = getRecordStructureIdMapping(status);
      for (final FileroRecord record : records) {
        if (record.isNew()) {
          ((JaxWsFileroRecord) record).doSetId(newIdMapping.get(record.getId()));
          ((JaxWsFileroRecord) record).setChanged(false);
        }
      }

      // Returns the single id carried by the batch status, not a per-record id.
      return status.getId();

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetRecordApiStructure, ex);
    }
  }

  /**
   * Builds a detached request record from the record's own web service form, so the request shares
   * no attribute objects with the record being saved.
   */
  private static RecordApiType recordToWsRecord(final FileroRecord record, final boolean changesOnly)
  {
    final RecordApiType origRecordWs = ((JaxWsFileroRecord) record).getWsRecord();
    final RecordApiType recordWs = new RecordApiType();
    recordWs.setId(origRecordWs.getId());
    recordWs.setClassname(origRecordWs.getClassname());
    // Parent and archive node are sent only when the id is 0 or negative, that is for a record not
    // yet stored. This method never sends placement for a stored record.
    if (record.getId() <= 0L) {
      recordWs.setParentId(origRecordWs.getParentId());
      recordWs.setArchiveNodeId(origRecordWs.getArchiveNodeId());
      recordWs.setArchiveNodePath(origRecordWs.getArchiveNodePath());
    }

    final ArrayOfAttributeApiType wsAttributes = new ArrayOfAttributeApiType();
    recordWs.setAttributes(wsAttributes);
    // For each attribute, the name and value sent are taken from its web service form, not from
    // the typed attribute view.
    for (final FileroRecord.Attribute attr : record.getAttributes()) {

      final AttributeApiType origAttributeWs = ((JaxWsFileroRecord.JaxWsAttribute) attr).getWsAttribute();
      // an attribute the record carried no value for (a stream of a read record) is not sent
      if ((changesOnly && !attr.isChanged()) || origAttributeWs == null) {
        continue;
      }

      // A fresh attribute gets only the name and value. With changesOnly, unchanged attributes
      // were skipped above, so a partial save sends just the edited ones.
      final AttributeApiType wsAttr = new AttributeApiType();
      wsAttributes.getAttributeApi().add(wsAttr);
      wsAttr.setName(origAttributeWs.getName());
      wsAttr.setValue(origAttributeWs.getValue());
    }

    return recordWs;
  }

  /**
   * Saves plain record data without a JaxWsFileroRecord and writes the resulting id back into
   * recordData.
   */
  @Override
  public long setRecordData(FileroRecordData recordData)
  {
    // FileroException is unchecked: this method and recordDataToWsRecord throw it without
    // declaring it.
    ArgChecks.notNull(recordData, "recordData");
    checkTicket();

    final SetRecordApi req = new SetRecordApi();
    req.setTicket(this.ticket.getBytes());
    // The conversion may throw before any call, namely for a new record that has neither a parent
    // nor an archive node.
    final RecordApiType recordWs = recordDataToWsRecord(recordData);
    // New records are sent with id 0, whatever id the data holds. The id from the response status
    // is then written back into recordData.
    if (recordData.isNew()) {
      recordWs.setId(0);
    }
    req.setRec(recordWs);

    try {
      beforeWebServiceCall(req, WebServiceOperation.SetRecordApi,
          recordData.getFileroClassName() + ":" + recordData.getId());
      SetRecordApiResponse resp = null;
      try {
        resp = this.stub.getApi().setRecordApi(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetRecordApi);
      }
      final StatusType status = resp.getSetRecordApiResult();
      checkStatus(status, WebServiceOperation.SetRecordApi);

      final long id = status.getId();
      recordData.setId(id);

      // The cache is invalidated under the returned id for new and existing data alike, unlike
      // setRecord, which skips new records.
      getDataSource().recordCacheInvalidate(id);
      return id;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetRecordApi, ex);
    }
  }

  /**
   * Batch form of setRecordData. New entries are identified by their own ids, which the server's
   * id mapping then replaces.
   */
  @Override
  public long setRecordDatas(Collection<FileroRecordData> recordDatas)
      throws FileroException
  {
    ArgChecks.notEmpty(recordDatas, "recordDatas");
    ArgChecks.noNulls(recordDatas, "recordDatas");
    checkTicket();

    final SetRecordApiStructure req = new SetRecordApiStructure();
    req.setTicket(this.ticket.getBytes());

    final ArrayOfRecordApiType structure = new ArrayOfRecordApiType();
    req.setStructure(structure);
    // Unlike setRecordData, new entries keep their own ids here. The id mapping below is keyed by
    // them, so each new entry needs an id of its own; two entries sharing one id would receive the
    // same stored id.
    for (FileroRecordData recordData : recordDatas) {
      structure.getRecordApi().add(recordDataToWsRecord(recordData));
    }

    try {
      // No context beyond the request is passed to the hook, unlike setRecords, which passes a
      // record count.
      beforeWebServiceCall(req, WebServiceOperation.SetRecordApiStructure);
      SetRecordApiStructureResponse resp = null;
      try {
        resp = this.stub.getApi().setRecordApiStructure(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetRecordApiStructure);
      }
      final StatusType status = resp.getSetRecordApiStructureResult();
      checkStatus(status, WebServiceOperation.SetRecordApiStructure);

      // Existing entries are invalidated before the loop below gives the new entries their stored
      // ids.
      for (final FileroRecordData recordData : recordDatas) {
        if (recordData.isNew()) {
          continue;
        }
        getDataSource().recordCacheInvalidate(recordData.getId());
      }

      // With a message "-1->1501;-2->1502", new entries holding ids -1 and -2 receive 1501 and
      // 1502; existing entries keep their ids.
      final Map<Long, Long> newIdMapping = getRecordStructureIdMapping(status);
      for (final FileroRecordData recordData : recordDatas) {
        if (recordData.isNew()) {
          recordData.setId(newIdMapping.get(recordData.getId()));
        }
      }

      return status.getId();

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetRecordApiStructure, ex);
    }
  }

  /**
   * Turns plain record data into a request record, formatting each value by its declared type, or
   * by a guessed type when none is declared.
   */
  private static RecordApiType recordDataToWsRecord(FileroRecordData recordData)
  {
    final RecordApiType recordWs = new RecordApiType();

    // The id is copied as is. Callers that need 0 for new records set it after this returns, as
    // setRecordData does.
    recordWs.setId(recordData.getId());
    recordWs.setClassname(recordData.getFileroClassName());

    // A new record needs at least one of parent id, archive node id or archive node path. Existing
    // records may omit all three and are then sent without placement.
    if (recordData.isNew() && recordData.getParentId() == null
        && recordData.getArchiveNodeId() == null && recordData.getArchiveNodePath() == null) {
      String msg = "For new records, a parent ID or an archive node (or both) "
          + "must be specified.";
      throw new FileroException(msg);
    }
    if (recordData.getParentId() != null) {
      recordWs.setParentId(recordData.getParentId());
    }
    // An archive node id wins over a path: the path is sent only when no id is given, and may then
    // be null.
    if (recordData.getArchiveNodeId() != null) {
      recordWs.setArchiveNodeId(recordData.getArchiveNodeId());
    } else {
      recordWs.setArchiveNodePath(recordData.getArchiveNodePath());
    }

    final ArrayOfAttributeApiType wsAttributes = new ArrayOfAttributeApiType();
    // Attributes are sent in the order getAttributeNames yields them.
    for (final String attrName : recordData.getAttributeNames()) {
      final FileroDataType<?> dataType = recordData.getType(attrName);
      // Id-generator and stream attributes are never sent here; stream content has separate
      // methods in this class.
      if (FileroDataType.ID_GENERATOR.equals(dataType) || FileroDataType.STREAM.equals(dataType)) {
        continue;
      }
      final AttributeApiType wsAttr = new AttributeApiType();
      wsAttr.setName(attrName);
      final Object value = recordData.getValue(attrName);

      final String valueString;
      // A null value is still sent as an attribute carrying a null value; it is not left out of
      // the request.
      if (value == null) {
        valueString = null;
      } else if (dataType != null) {
        valueString = DataTypeConversion.formatValue(value, dataType);
      } else {
        valueString = DataTypeConversion.formatValueGuessed(value);
      }
      wsAttr.setValue(valueString);
      wsAttributes.getAttributeApi().add(wsAttr);
    }

    recordWs.setAttributes(wsAttributes);
    return recordWs;
  }

  /**
   * Parse the response to a SetRecordStructure request to extract the ID mapping.
   * 
   * @param status
   *          The response message.
   * 
   * @return The old (temporary, negative) to new ID mapping.
   */
  private static Map<Long, Long> getRecordStructureIdMapping(final StatusType status)
  {
    // The message is a ';'-separated list of old->new pairs, each split at its first "->":
    // "-1->1501;-2->1502" yields {-1=1501, -2=1502}. A pair that is not two numbers joined by "->"
    // makes this throw a runtime exception.
    final Map<Long, Long> newIdMapping = new HashMap<>();
    for (final String recIdToken : status.getMsg().split(";")) {
      final String[] idMappingTokens = recIdToken.split("->", 2);
      final String oldIdString = idMappingTokens[0];
      final String newIdString = idMappingTokens[1];
      newIdMapping.put(Long.parseLong(oldIdString), Long.parseLong(newIdString));
    }
    return newIdMapping;
  }

  /**
   * Overwrites a record object in place with the state read for its id.
   */
  @Override
  public void refreshRecord(final FileroRecord record)
  {
    ArgChecks.notNull(record, "record");
    // A new record has nothing stored to refresh from, so it is left as it is.
    if (record.isNew()) {
      return;
    }

    // Reads through getRecord, so an entry in the record cache is used when one is present instead
    // of a fresh server read.
    final JaxWsFileroRecord updatedRecord = (JaxWsFileroRecord) getRecord(record.getId());
    // When the record no longer exists, the caller's object is left unchanged rather than cleared.
    if (updatedRecord == null) {
      return;
    }

    ((JaxWsFileroRecord) record).updateWith(updatedRecord.getWsRecord());
  }

  /**
   * Batch form of refreshRecord: one getRecords call, then an in-place update of each matching
   * object.
   */
  @Override
  public void refreshRecords(final Collection<FileroRecord> records)
      throws FileroException
  {
    ArgChecks.notNull(records, "records");

    // requests all updated records at once
    final List<Long> ids = records.stream()
        .filter(r -> r != null && !r.isNew())
        .map(r -> r == null ? null : r.getId())
        .collect(Collectors.toList());

    // When every entry was null or new, there is nothing to fetch and no call is made.
    if (ids.isEmpty()) {
      return;
    }

    // Null entries for missing records are dropped, and the rest are indexed by id so each caller
    // object can find its match.
    final Map<Long, FileroRecord> updatedRecords = getRecords(ids).stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(r -> r.getId(), r -> r));

    // Walks the caller's collection, so each object is updated in place. Objects whose record was
    // not found are skipped and keep their state.
    for (final FileroRecord r : records) {
      if (r == null || r.isNew()) {
        continue;
      }

      final FileroRecord updatedRecord = updatedRecords.get(r.getId());
      if (updatedRecord == null) {
        continue;
      }
      ((JaxWsFileroRecord) r).updateWith(((JaxWsFileroRecord) updatedRecord).getWsRecord());
    }
  }

  /**
   * Moves a record to a new parent and archive node, filling in whichever of the two the caller
   * left null from the record's current placement.
   */
  @Override
  public void moveRecord(final long id, Long newParentId, String newArchiveNodePath)
      throws FileroException
  {
    checkTicket();

    FileroRecord record = null;
    FileroRecord parentRecord = null;

    // Without a new parent, the record stays under its current parent, which requires reading the
    // record itself. The record must exist.
    if (newParentId == null) {
      record = getRecord(id);
      newParentId = record.getParentId();
    }

    // whether the derived archive node path has to be checked for existence
    boolean checkArchiveNodePath = false;
    // Without a node path, the record's current node is expressed relative to its parent's node,
    // so the same relative placement can be reapplied under the new parent.
    if (newArchiveNodePath == null) {
      if (record == null) {
        record = getRecord(id);
      }
      if (parentRecord == null) {
        parentRecord = getRecord(record.getParentId());
      }
      // relative path of the record below its parent's archive node
      newArchiveNodePath =
          record.getArchiveNodePath().substring(parentRecord.getArchiveNodePath().length() + 1);
      // check the relative node path only if it differs from the class name
      if (!newArchiveNodePath.equals(record.getFileroClassName())) {
        // For example, record path "Sales.Customers.Orders" under parent path "Sales.Customers"
        // gives "Orders". substring assumes the record's path begins with the parent's path plus
        // one separator.
        checkArchiveNodePath = true;
      }
    }

    // treat newArchiveNodePath as a relative path, except if it's just a node ID or if it starts
    // with a period
    if (!newArchiveNodePath.startsWith(".")) {
      // Control flow runs through the exception: only a value that does not parse as a long
      // reaches the conversion below, and a numeric value is sent unchanged as a node id.
      try {
        // nothing to do if it's a node ID
        Long.parseLong(newArchiveNodePath);
      } catch (final NumberFormatException ex) {
        // no node ID, convert to absolute path
        final String relativePath = newArchiveNodePath;
        final FileroRecord newParentRecord;
        // The parent read earlier is reused when it is also the new parent; otherwise the new
        // parent is read. For example, "Archive.B" plus "Orders" gives "Archive.B.Orders".
        if (parentRecord == null || newParentId.longValue() != parentRecord.getId()) {
          newParentRecord = getRecord(newParentId);
        } else {
          newParentRecord = parentRecord;
        }
        newArchiveNodePath = newParentRecord.getArchiveNodePath() + "." + relativePath;
        if (checkArchiveNodePath) {
          try {
            // Used only as an existence probe. If the derived path is not found, "0" is sent in
            // its place as the archive node.
            getArchiveNodeId(newArchiveNodePath);
          } catch (FileroNotFoundException ex2) {
            newArchiveNodePath = Long.toString(0L);
          }
        }
      }
    }

    final MoveRecord req = new MoveRecord();
    req.setTicket(this.ticket.getBytes());
    req.setRecordId(id);
    // newParentId cannot be null at this point: when the caller gave none, it was taken from the
    // record above.
    req.setNewParentId(newParentId);
    req.setNewArchiveNode(newArchiveNodePath);

    try {
      beforeWebServiceCall(req, WebServiceOperation.MoveRecord, id);
      MoveRecordResponse resp = null;
      try {
        resp = this.stub.getApi().moveRecord(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.MoveRecord);
      }
      final StatusType status = resp.getMoveRecordResult();
      checkStatus(status, WebServiceOperation.MoveRecord);
      // The moved record's cache entry is dropped after success, since its cached parent and node
      // path no longer match.
      getDataSource().recordCacheInvalidate(id);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.MoveRecord, ex);
    }
  }

  /**
   * Deletes one record by id and drops its cache entry.
   */
  @Override
  public void deleteRecord(final long id)
      throws FileroException
  {
    ArgChecks.notNull(id, "id");
    checkTicket();

    final DeleteRecord req = new DeleteRecord();
    req.setTicket(this.ticket.getBytes());
    req.setId(id);

    try {
      beforeWebServiceCall(req, WebServiceOperation.DeleteRecord, id);
      DeleteRecordResponse resp = null;
      try {
        resp = this.stub.getApi().deleteRecord(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.DeleteRecord);
      }
      final StatusType status = resp.getDeleteRecordResult();
      checkStatus(status, WebServiceOperation.DeleteRecord);
      // Invalidated only after a successful status, so getRecord and getRecords ask the server
      // again for this id.
      getDataSource().recordCacheInvalidate(id);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.DeleteRecord, ex);
    }
  }

  /**
   * Resolves an archive node path to its id, caching the answer in both directions.
   */
  @Override
  public Long getArchiveNodeId(final String archiveNodePath)
      throws FileroException
  {
    ArgChecks.notNull(archiveNodePath, "archiveNodePath");
    checkTicket();

    // Lookups are answered from the data source's path-to-id cache when possible; a miss costs one
    // request.
    Long archiveNodeId = getDataSource().getArchiveNodeIdCache().getIfPresent(archiveNodePath);
    if (archiveNodeId != null) {
      return archiveNodeId;
    }

    final GetArchiveNodeIdPath req = new GetArchiveNodeIdPath();
    req.setTicket(this.ticket.getBytes());
    req.setArchiveNode(archiveNodePath);

    try {
      beforeWebServiceCall(req, WebServiceOperation.GetArchiveNodeIdPath, archiveNodePath);
      GetArchiveNodeIdPathResponse resp = null;
      try {
        resp = this.stub.getApi().getArchiveNodeIdPath(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetArchiveNodeIdPath);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetArchiveNodeIdPath);
      final String result = resp.getGetArchiveNodeIdPathResult();
      // A null result is returned as null and not cached, so the next lookup for the same path
      // asks the server again.
      archiveNodeId = result != null ? Long.parseLong(result) : null;
      if (archiveNodeId != null) {
        // Both directions are cached together, so a later getArchiveNodePath for the same node is
        // answered from the cache too.
        getDataSource().getArchiveNodeIdCache().put(archiveNodePath, archiveNodeId);
        getDataSource().getArchiveNodePathCache().put(archiveNodeId, archiveNodePath);
      }
      return archiveNodeId;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetArchiveNodeIdPath, ex);
    }
  }

  /**
   * Reverse of getArchiveNodeId: resolves a node id to its path through the same operation and the
   * same two caches.
   */
  @Override
  public String getArchiveNodePath(final long archiveNodeId)
      throws FileroException
  {
    checkTicket();

    String archiveNodePath = getDataSource().getArchiveNodePathCache().getIfPresent(archiveNodeId);
    if (archiveNodePath != null) {
      return archiveNodePath;
    }

    final GetArchiveNodeIdPath req = new GetArchiveNodeIdPath();
    req.setTicket(this.ticket.getBytes());
    // The same operation is used in reverse: the id is sent as its decimal string (42 as "42"),
    // and the result is read as a path.
    req.setArchiveNode(Long.toString(archiveNodeId));

    try {
      beforeWebServiceCall(req, WebServiceOperation.GetArchiveNodeIdPath, archiveNodeId);
      GetArchiveNodeIdPathResponse resp = null;
      try {
        resp = this.stub.getApi().getArchiveNodeIdPath(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetArchiveNodeIdPath);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetArchiveNodeIdPath);
      archiveNodePath = resp.getGetArchiveNodeIdPathResult();
      if (archiveNodePath != null) {
        getDataSource().getArchiveNodeIdCache().put(archiveNodePath, archiveNodeId);
        getDataSource().getArchiveNodePathCache().put(archiveNodeId, archiveNodePath);
      }
      return archiveNodePath;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetArchiveNodeIdPath, ex);
    }
  }

  /**
   * Opens the binary content of one attribute of one record, or returns null when there is none.
   */
  @Override
  public FileroBinaryStream openBinaryStream(final long recordId, final String attributeName)
      throws FileroException
  {
    ArgChecks.notNull(attributeName, "attributeName");
    checkTicket();

    final OpenStream req = new OpenStream();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);

    try {
      DataHandler dataHandler = null;
      beforeWebServiceCall(req, WebServiceOperation.OpenStream);
      OpenStreamResponse resp = null;
      try {
        resp = this.stub.getApi().openStream(req);
        // Only a result with a value yields a handler. The real handler is kept in a local
        // variable before the response is altered, so the after hook never receives it.
        if (resp.getOpenStreamResult() != null && resp.getOpenStreamResult().getValue() != null) {
          dataHandler = resp.getOpenStreamResult().getValue();
          // replace data handler to avoid processing duplication
          resp.getOpenStreamResult().setValue(new DataHandler(new ByteArrayDataSource(OMITTED_BYTES)));
        }
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.OpenStream);
      }
      // The not-found code and a missing handler both return null before checkStatus; any other
      // non-success code throws.
      final StatusType status = resp.getStatus();

      // if record or attribute could not be found or the attribute has no value => return null
      if (status.getCode() == 3001L || dataHandler == null) {
        return null;
      }

      checkStatus(status, WebServiceOperation.OpenStream);
      final StreamType streamWs = resp.getOpenStreamResult();

      final String fileName = streamWs.getFileName();
      final String mimeType = streamWs.getMimeType();

      // The handler is passed on without being read here, together with the file name and MIME
      // type from the same result.
      return new DataHandlerFileroBinaryStream(recordId, attributeName, fileName, mimeType, dataHandler);
    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.OpenStream, ex);
    }
  }

  /**
   * Uploads binary content for one attribute of one record.
   */
  @Override
  public void setBinaryStream(final long recordId, final String attributeName, final String fileName,
                              final InputStream fileContent)
      throws FileroException
  {
    ArgChecks.notNull(attributeName, "attributeName");
    // A file name is required only together with content; with null content the name may be null
    // as well.
    if (fileContent != null) {
      ArgChecks.notNull(fileName, "fileName");
    }
    checkTicket();

    final SetStream req = new SetStream();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);
    req.setFileName(fileName);

    try {
      // placeholder data handler for the call logging
      req.setStream(new DataHandler(new ByteArrayDataSource(OMITTED_BYTES)));
      // The hook runs while the request holds the placeholder. The caller's stream is swapped in
      // only afterwards, so the hook never reads from it.
      beforeWebServiceCall(req, WebServiceOperation.SetStream, fileName);
      // replace the byte array data source with our stream data source
      req.setStream(new DataHandler(new InputStreamDataSource(fileContent)));
      SetStreamResponse resp = null;
      try {
        resp = this.stub.getApi().setStream(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetStream);
      }
      final StatusType status = resp.getSetStreamResult();
      checkStatus(status, WebServiceOperation.SetStream);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetStream, ex);
    }
  }

  /**
   * Reads the text content of one attribute into memory, or returns null when there is neither a
   * file name nor any data.
   */
  @Override
  public FileroTextStream openTextStream(final long recordId, final String attributeName)
      throws FileroException
  {

    ArgChecks.notNull(attributeName, "attributeName");
    checkTicket();

    final OpenTextStream req = new OpenTextStream();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);

    try {
      String data = null;
      beforeWebServiceCall(req, WebServiceOperation.OpenTextStream);
      OpenTextStreamResponse resp = null;
      try {
        resp = this.stub.getApi().openTextStream(req);
        // the text is kept separately, so the result's value can be replaced with the omitted text
        if (resp.getOpenTextStreamResult() != null) {
          data = resp.getOpenTextStreamResult().getValue();
          resp.getOpenTextStreamResult().setValue(OMITTED_TEXT);
        }
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.OpenTextStream);
      }

      checkStatus(resp.getStatus(), WebServiceOperation.OpenTextStream);
      // Read after checkStatus, so a failed call throws before the result's file name is used.
      final String fileName = resp.getOpenTextStreamResult().getFileName();

      // no stream if there is neither a file name nor any data
      if ((fileName == null || fileName.isEmpty()) && (data == null || data.isEmpty())) {
        return null;
      }
      // The whole text is held in memory. A blank file name with non-empty data, or a name with no
      // data, still yields a stream.
      return new InMemoryFileroTextStream(recordId, attributeName, fileName, data);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.OpenTextStream, ex);
    }
  }

  /**
   * Writes text content for one attribute; the Reader is fully read into a string before the
   * request is built.
   */
  @Override
  public void setTextStream(final long recordId, final String attributeName, final String fileName,
                            final Reader data)
      throws FileroException
  {
    ArgChecks.notNull(attributeName, "attributeName");
    if (data != null) {
      ArgChecks.notNull(fileName, "fileName");
    }
    checkTicket();

    // read data into memory
    final String dataString;
    if (data != null) {
      try {
        // Reads the whole Reader in 16384-char chunks. read returns -1 only at the end of input,
        // so a 0 return simply loops again. The Reader is not closed here, so closing it stays
        // with the caller.
        final StringBuilder out = new StringBuilder(16384);
        final char[] buffer = new char[16384];
        int charsRead;
        while ((charsRead = data.read(buffer)) > -1) {
          out.append(buffer, 0, charsRead);
        }
        dataString = out.toString();
      } catch (final IOException ex) {
        // A read failure surfaces as a FileroException before any request is built or sent.
        throw new FileroException("The data input stream could not be read.", ex);
      }
    } else {
      dataString = null;
    }

    final SetTextStream req = new SetTextStream();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);
    req.setFileName(fileName);

    try {
      // As with binary content, the hook sees the placeholder; the real text is set only after the
      // hook has run.
      req.setStream(OMITTED_TEXT);
      beforeWebServiceCall(req, WebServiceOperation.SetTextStream);
      // replace the placeholder used for the call logging with the actual data
      req.setStream(dataString);
      SetTextStreamResponse resp = null;
      try {
        resp = this.stub.getApi().setTextStream(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetTextStream);
      }
      checkStatus(resp.getSetTextStreamResult(), WebServiceOperation.SetTextStream);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetTextStream, ex);
    }
  }

  /**
   * Returns file name, size, MIME type and MD5 hash of one attribute's content, or null when there
   * is no content.
   */
  @Override
  public FileroStreamMetadata getStreamMetadata(final long recordId, final String attributeName)
      throws FileroException
  {
    ArgChecks.notNull(attributeName, "attributeName");
    checkTicket();

    final GetStreamMetaData req = new GetStreamMetaData();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);

    try {
      beforeWebServiceCall(req, WebServiceOperation.GetStreamMetadata);
      GetStreamMetaDataResponse resp = null;
      try {
        resp = this.stub.getApi().getStreamMetaData(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetStreamMetadata);
      }
      // The status is checked only when the response has one; a response without a status goes
      // straight to the result.
      if (resp.getStatus() != null) {
        checkStatus(resp.getStatus(), WebServiceOperation.GetStreamMetadata);
      }
      final StreamMetaDataType metaData = resp.getGetStreamMetaDataResult();
      // no content and no file name
      if ((metaData.getFileSize() == null || metaData.getFileSize() == 0L)
          && metaData.getFileName() == null) {
        return null;
      }

      // Metadata is returned when there is a file name or a non-zero size; a null size is passed
      // on as null.
      final String fileName = metaData.getFileName();
      final Long fileSize = metaData.getFileSize();
      final String mimeType = metaData.getMimeType();
      final String md5Hash = metaData.getMd5Hash();

      return new FileroStreamMetadata(recordId, attributeName, fileName, fileSize, mimeType,
          md5Hash);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetStreamMetadata, ex);
    }
  }

  @Override
  public byte[] getStreamPreviewImage(final long recordId, final String attributeName)
      throws FileroException
  {
    // Passes null for both limits, which leaves them unset on the request.
    return getStreamPreviewImage(recordId, attributeName, null, null);
  }

  /**
   * Fetches a preview image of one attribute's content, optionally bounded in width and height, as
   * a byte array.
   */
  @Override
  public byte[] getStreamPreviewImage(final long recordId, final String attributeName,
                                      final Integer maxWidth, final Integer maxHeight)
      throws FileroException
  {
    ArgChecks.notNull(attributeName, "attributeName");
    checkTicket();

    final GetThumbnail req = new GetThumbnail();
    req.setTicket(this.ticket.getBytes());
    req.setId(recordId);
    req.setAttributeName(attributeName);
    // Each limit is set only when given; an absent limit is never sent.
    if (maxWidth != null) {
      req.setMaxWidth(maxWidth);
    }
    if (maxHeight != null) {
      req.setMaxHeigth(maxHeight);
    }

    try {
      DataHandler dataHandler = null;
      beforeWebServiceCall(req, WebServiceOperation.GetThumbnail);
      GetThumbnailResponse resp = null;
      try {
        resp = this.stub.getApi().getThumbnail(req);
        if (resp.getGetThumbnailResult() != null && resp.getGetThumbnailResult().getValue() != null) {
          dataHandler = resp.getGetThumbnailResult().getValue();
          // replace data handler to avoid processing duplication
          resp.getGetThumbnailResult().setValue(new DataHandler(new ByteArrayDataSource(OMITTED_BYTES)));
        }
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetThumbnail);
      }
      // Same null rule as openBinaryStream: code 3001 or a missing handler returns null before the
      // status is checked.
      final StatusType status = resp.getStatus();

      // if record or attribute could not be found or the attribute has no value => return null
      if (status.getCode() == 3001L || dataHandler == null) {
        return null;
      }

      checkStatus(status, WebServiceOperation.GetThumbnail);

      try {
        // Unlike openBinaryStream, the preview is read fully into memory here and returned as
        // bytes.
        final ByteArrayOutputStream previewBytes = new ByteArrayOutputStream();
        dataHandler.writeTo(previewBytes);
        return previewBytes.toByteArray();
      } catch (final IOException ex) {
        throw new FileroException("Failed to retrieve binary stream preview data.", ex);
      }

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetThumbnail, ex);
    }
  }

  /**
   * Adds a document with the given content under a parent record and returns the id from the
   * status.
   */
  @Override
  public long addDocument(final long parentRecordId, final String fileName,
                          final InputStream fileContent, final String creator, final String owner)
      throws FileroException
  {
    ArgChecks.notNull(parentRecordId, "parentRecordId");
    ArgChecks.notNull(fileName, "fileName");
    ArgChecks.notNull(fileContent, "fileContent");
    checkTicket();

    final AddDocument req = new AddDocument();
    req.setTicket(this.ticket.getBytes());
    req.setParentId(parentRecordId);
    final DocumentPropertiesType docProperties = new DocumentPropertiesType();
    req.setDocumentProperties(docProperties);
    docProperties.setName(fileName);
    try {
      // The creation time is the current time in the JVM's default time zone. A DatatypeFactory
      // failure is rethrown wrapped in a RuntimeException.
      docProperties.setCreationTS(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
    } catch (final DatatypeConfigurationException ex) {
      throw new RuntimeException(ex);
    }
    docProperties.setCreator(creator);
    docProperties.setOwner(owner);

    try {
      // placeholder data handler for the call logging
      req.setDoc(new DataHandler(new ByteArrayDataSource(OMITTED_BYTES)));
      // The hook sees the placeholder document; the caller's stream replaces it just before the
      // actual call.
      beforeWebServiceCall(req, WebServiceOperation.AddDocument, fileName);
      // replace the byte array data source with our stream data source
      req.setDoc(new DataHandler(new InputStreamDataSource(fileContent)));
      AddDocumentResponse resp = null;
      try {
        resp = this.stub.getApi().addDocument(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.AddDocument);
      }
      final StatusType status = resp.getAddDocumentResult();
      checkStatus(status, WebServiceOperation.AddDocument);

      // Returns the id the status reports for the added document.
      return status.getId();

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.AddDocument, ex);
    }
  }

  /**
   * Returns a class definition by name from the data source's class cache, loading it with
   * loadClass on a miss.
   */
  @Override
  public FileroClass getFileroClass(final String className)
      throws FileroException
  {
    ArgChecks.notNull(className, "className");
    checkTicket();

    try {
      // On a miss, the Callable runs loadClass with this connection's ticket, and the cache keeps
      // the result for later calls by name.
      return getDataSource().getClassCache().get(className, new Callable<FileroClass>() {
        @Override
        public FileroClass call()
            throws Exception
        {
          return loadClass(className);
        }
      });
    } catch (final ExecutionException ex) {
      // Failures wrapped in ExecutionException are rewrapped with their cause. Causes from
      // UncheckedExecutionException are rethrown unchanged.
      throw new FileroException("Failed to get FILERO class.", ex.getCause());
    } catch (final UncheckedExecutionException ex) {
      // this is an unexpected error, so we rethrow as is and let the caller decide how to handle it
      throw (RuntimeException) ex.getCause();
    }
  }

  /**
   * Returns the whole catalog of classes and archive nodes, shared through the data source's
   * catalog cache.
   */
  @Override
  public FileroCatalog getCatalog()
      throws FileroException
  {
    checkTicket();

    try {
      // The catalog sits under the single key "catalog", so all connections of one data source
      // share one copy while it stays in the cache.
      return getDataSource().getCatalogCache().get("catalog", new Callable<FileroCatalog>() {
        @Override
        public FileroCatalog call()
            throws Exception
        {
          return loadCatalog();
        }
      });
    } catch (final ExecutionException ex) {
      // A FileroException cause is rethrown unchanged; any other checked cause is wrapped.
      if (ex.getCause() instanceof FileroException) {
        throw (FileroException) ex.getCause();
      }

      throw new FileroException("Failed to get FILERO class.", ex.getCause());
    } catch (final UncheckedExecutionException ex) {
      // this is an unexpected error, so we rethrow as is and let the caller decide how to handle it
      throw (RuntimeException) ex.getCause();
    }
  }

  /**
   * Fetches the catalog part by part and merges all classes and archive nodes into one catalog,
   * putting each class into the class cache on the way.
   */
  private FileroCatalog loadCatalog()
      throws FileroException
  {
    try {
      // Part 0 is fetched first, and its part count drives the loop below.
      CatalogPartType catalogWs = _getCatalogPart(0);

      // estimate size based on first part
      final int estimatedClassCount =
          catalogWs.getClasses().getClassDefinition().size() * (int) catalogWs.getPartCount();
      // Capacity estimate: classes in the first part times the part count, so 40 classes and 3
      // parts give 120. The same figure sizes the archive node map.
      final Map<String, FileroClass> classes = new HashMap<>(estimatedClassCount);
      final Map<Long, FileroArchiveNode> archiveNodes = new HashMap<>(estimatedClassCount);

      for (final ClassDefinitionType wsClassDef : catalogWs.getClasses().getClassDefinition()) {
        // Each class also goes into the class cache, so getFileroClass for these names needs no
        // request after a catalog load. A name that occurs in several parts keeps the last
        // definition read.
        final JaxWsFileroClass classDefinition = new JaxWsFileroClass(wsClassDef);
        classes.put(classDefinition.getName(), classDefinition);
        // update internal cache
        getDataSource().getClassCache().put(classDefinition.getName(), classDefinition);
      }

      for (final ArchiveDescType wsArchDesc : catalogWs.getArchives().getArchiveDesc()) {
        final JaxWsFileroArchiveNode archiveNode = new JaxWsFileroArchiveNode(wsArchDesc);
        archiveNodes.put(archiveNode.getId(), archiveNode);
      }

      // Later parts are fetched from number 2 up to and including the part count, and each adds to
      // the same two maps.
      for (int p = 2; p <= catalogWs.getPartCount(); p++) {
        catalogWs = _getCatalogPart(p);

        for (final ClassDefinitionType wsClassDef : catalogWs.getClasses().getClassDefinition()) {
          final JaxWsFileroClass classDefinition = new JaxWsFileroClass(wsClassDef);
          classes.put(classDefinition.getName(), classDefinition);
          // update internal cache
          getDataSource().getClassCache().put(classDefinition.getName(), classDefinition);
        }

        for (final ArchiveDescType wsArchDesc : catalogWs.getArchives().getArchiveDesc()) {
          final JaxWsFileroArchiveNode archiveNode = new JaxWsFileroArchiveNode(wsArchDesc);
          archiveNodes.put(archiveNode.getId(), archiveNode);
        }
      }

      return new FileroCatalogImpl(classes, archiveNodes);

    } catch (final WebServiceException ex) {
      // An error in any part aborts the whole load; no partial catalog is returned or cached.
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetCatalog, ex);
    }
  }

  /**
   * Returns the FILERO class, retrieving it via a primary connection of the data source if this
   * connection is not primary.
   * 
   * @param fileroClassName
   *          Name of the FILERO class to retrieve.
   * 
   * @return The FILERO class.
   */
  private FileroClass getFileroClassAsPrimary(final String fileroClassName)
  {
    try {
      FileroClass fileroClass;
      // A non-primary ticket borrows a connection from the data source just for this lookup.
      // try-with-resources closes that connection again even when the lookup fails.
      if (!this.ticket.isPrimary()) {
        try (FileroConnection con = getDataSource().getConnection()) {
          fileroClass = con.getFileroClass(fileroClassName);
        }
      } else {
        fileroClass = getFileroClass(fileroClassName);
      }
      return fileroClass;
    } catch (final FileroException ex) {
      // Status 5004 is rethrown as a plain FileroException with a fixed message, keeping the
      // status code, the temporary flag and the original exception as cause. Any other
      // FileroException passes through unchanged.
      if (Objects.equals(ex.getStatusCode(), 5004L)) {
        FileroException fileroException =
            new FileroException("Access denied to class definitions.", ex.getStatusCode(),
                ex.isPossiblyTemporary());
        fileroException.initCause(ex);
        throw fileroException;
      }

      throw ex;
    }
  }

  private FileroClass loadClass(final String className)
      throws FileroException
  {
    // Reached only through the class cache's loader in getFileroClass, so each class name is
    // requested at most once per cache entry.
    final GetClassDefinition req = new GetClassDefinition();
    req.setTicket(this.ticket.getBytes());
    req.setClassName(className);
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetClassDefinition, className);
      GetClassDefinitionResponse resp = null;
      try {
        resp = this.stub.getApi().getClassDefinition(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetClassDefinition);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetClassDefinition);

      return new JaxWsFileroClass(resp.getGetClassDefinitionResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetClassDefinition, ex);
    }
  }

  /**
   * Lists user names as the server lists them, with each entry trimmed before its "::" separator.
   */
  @Override
  public List<String> getUserNames()
      throws FileroException
  {

    checkTicket();

    final GetUserNames req = new GetUserNames();
    req.setTicket(this.ticket.getBytes());
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetUserNames);
      GetUserNamesResponse resp = null;
      try {
        resp = this.stub.getApi().getUserNames(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUserNames);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetUserNames);
      // Each entry is cut at its first "::", so "user1::7" becomes "user1" and the rest is
      // dropped.
      final List<String> userNames = new ArrayList<>(resp.getGetUserNamesResult().size());
      for (final String user : resp.getGetUserNamesResult()) {
        userNames.add(user.substring(0, user.indexOf("::")));
      }
      return userNames;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUserNames, ex);
    }
  }

  @Override
  public List<FileroUser> getUsers(boolean includeInactive)
      throws FileroException
  {
    checkTicket();

    final GetUsers req = new GetUsers();
    req.setTicket(this.ticket.getBytes());
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetUsers);
      GetUsersResponse resp = null;
      try {
        resp = this.stub.getApi().getUsers(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUsers);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetUsers);

      final List<FileroUser> users = new ArrayList<>();
      // Every user, inactive ones included, is offered to the user cache before the filter below.
      for (final UserDefType userData : resp.getGetUsersResult().getUserDef()) {
        getDataSource().userCacheOffer(userData);
        final JaxWsFileroUser fileroUser = new JaxWsFileroUser(userData);
        // Without includeInactive, users that are disabled or deleted are left out of the result.
        if (!includeInactive && (fileroUser.isDisabled() || fileroUser.isDeleted())) {
          continue;
        }
        users.add(fileroUser);
      }
      return users;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUsers, ex);
    }
  }

  @Override
  public FileroUser getUser(final String userName)
      throws FileroException
  {
    checkTicket();

    // A cache hit returns without a request; the cached definition is wrapped in a new user
    // object.
    UserDefType userData = getDataSource().userCacheGet(userName);
    if (userData != null) {
      return new JaxWsFileroUser(userData);
    }

    final GetUser req = new GetUser();
    req.setTicket(this.ticket.getBytes());
    req.setUsername(userName);
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetUser, userName);
      GetUserResponse resp = null;
      try {
        resp = this.stub.getApi().getUser(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUser);
      }
      // user not found?
      if (resp.getStatus().getCode() == 1013L) {
        return null;
      }
      // A found user is offered to the cache. The not-found case returns null above and caches
      // nothing.
      checkStatus(resp.getStatus(), WebServiceOperation.GetUser);
      getDataSource().userCacheOffer(resp.getGetUserResult());
      return new JaxWsFileroUser(resp.getGetUserResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUser, ex);
    }
  }

  @Override
  public FileroUser getUser(final long userId)
      throws FileroException
  {
    checkTicket();

    // Same flow as the lookup by name, with the id as cache key and request field.
    UserDefType userData = getDataSource().userCacheGet(userId);
    if (userData != null) {
      return new JaxWsFileroUser(userData);
    }

    final GetUser req = new GetUser();
    req.setTicket(this.ticket.getBytes());
    req.setUserId(userId);
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetUser, userId);
      GetUserResponse resp = null;
      try {
        resp = this.stub.getApi().getUser(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetUser);
      }
      // user not found?
      if (resp.getStatus().getCode() == 1013L) {
        return null;
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetUser);
      getDataSource().userCacheOffer(resp.getGetUserResult());
      return new JaxWsFileroUser(resp.getGetUserResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetUser, ex);
    }
  }

  /**
   * Builds an unsaved user on the server side and returns it for editing.
   */
  @Override
  public FileroUser newUser(final String username)
      throws FileroException
  {
    checkTicket();

    try {
      final NewUser req = new NewUser();
      req.setTicket(this.ticket.getBytes());
      req.setUsername(username);
      // a random password until the caller sets one, so no new user has a known password
      req.setPassword(UUID.randomUUID().toString());
      // saveToDB is false and nothing here saves the user; only setUser sends it for storing.
      req.setSaveToDB(false);

      beforeWebServiceCall(req, WebServiceOperation.NewUser, username);
      NewUserResponse resp = null;
      try {
        resp = this.stub.getApi().newUser(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.NewUser);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.NewUser);

      return new JaxWsFileroUser(resp.getNewUserResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.NewUser, ex);
    }
  }

  @Override
  public long setUser(final FileroUser user)
      throws FileroException
  {
    checkTicket();

    final SetUser req = new SetUser();
    req.setTicket(this.ticket.getBytes());
    // The user's own web service form is sent, so user must be a JaxWsFileroUser; any other
    // implementation fails with ClassCastException.
    req.setUserDef(((JaxWsFileroUser) user).getWsUserDef());
    try {
      beforeWebServiceCall(req, WebServiceOperation.SetUser, user.getUserName());
      SetUserResponse resp = null;
      try {
        resp = this.stub.getApi().setUser(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetUser);
      }
      checkStatus(resp.getSetUserResult(), WebServiceOperation.SetUser);

      final long id = resp.getSetUserResult().getId();
      ((JaxWsFileroUser) user).setId(id);
      // The id from the status is written back first, then cache entries under both the id and the
      // name are dropped, so later getUser calls read the user again.
      getDataSource().userCacheInvalidate(id, user.getUserName());
      return id;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetUser, ex);
    }
  }

  @Override
  public List<String> getUserGroupNames()
      throws FileroException
  {

    checkTicket();

    final GetGroupNames req = new GetGroupNames();
    req.setTicket(this.ticket.getBytes());
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetGroupNames);
      GetGroupNamesResponse resp = null;
      try {
        resp = this.stub.getApi().getGroupNames(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetGroupNames);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetGroupNames);
      // Group names are returned as the server lists them, without the "::" trimming applied to
      // user names.
      return resp.getGetGroupNamesResult();

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetGroupNames, ex);
    }
  }

  @Override
  public List<FileroUserGroup> getUserGroups()
      throws FileroException
  {
    checkTicket();

    final GetGroups req = new GetGroups();
    req.setTicket(this.ticket.getBytes());
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetGroups);
      GetGroupsResponse resp = null;
      try {
        resp = this.stub.getApi().getGroups(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetGroups);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetGroups);

      final List<FileroUserGroup> userGroups = new ArrayList<>();
      for (final GroupType groupData : resp.getGetGroupsResult().getGroup()) {
        // Every group is offered to the group cache; unlike getUsers, there is no filter.
        getDataSource().groupCacheOffer(groupData);
        userGroups.add(new JaxWsFileroUserGroup(groupData));
      }
      return userGroups;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetGroups, ex);
    }
  }

  @Override
  public FileroUserGroup getUserGroup(final String groupName)
      throws FileroException
  {
    checkTicket();

    GroupType groupDef = getDataSource().groupCacheGet(groupName);
    if (groupDef != null) {
      return new JaxWsFileroUserGroup(groupDef);
    }

    final GetGroup req = new GetGroup();
    req.setTicket(this.ticket.getBytes());
    req.setGroupName(groupName);
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetGroup, groupName);
      GetGroupResponse resp = null;
      try {
        resp = this.stub.getApi().getGroup(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetGroup);
      }
      // user group not found?
      if (resp.getStatus().getCode() == 3422L) {
        return null;
      }
      // The not-found case returns null above without caching; found groups are offered to the
      // cache for later lookups.
      checkStatus(resp.getStatus(), WebServiceOperation.GetGroup);
      getDataSource().groupCacheOffer(resp.getGetGroupResult());
      return new JaxWsFileroUserGroup(resp.getGetGroupResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetGroup, ex);
    }
  }

  @Override
  public FileroUserGroup getUserGroup(final long groupId)
      throws FileroException
  {
    checkTicket();

    // Same flow as the lookup by name, with the id as cache key and request field.
    GroupType groupDef = getDataSource().groupCacheGet(groupId);
    if (groupDef != null) {
      return new JaxWsFileroUserGroup(groupDef);
    }

    final GetGroup req = new GetGroup();
    req.setTicket(this.ticket.getBytes());
    req.setGroupId(groupId);
    try {
      beforeWebServiceCall(req, WebServiceOperation.GetGroup, groupId);
      GetGroupResponse resp = null;
      try {
        resp = this.stub.getApi().getGroup(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetGroup);
      }
      // user group not found?
      if (resp.getStatus().getCode() == 3422L) {
        return null;
      }
      checkStatus(resp.getStatus(), WebServiceOperation.GetGroup);
      getDataSource().groupCacheOffer(resp.getGetGroupResult());
      return new JaxWsFileroUserGroup(resp.getGetGroupResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetGroup, ex);
    }
  }

  @Override
  public FileroUserGroup newUserGroup(final String groupName)
      throws FileroException
  {
    checkTicket();

    try {
      final NewGroup req = new NewGroup();
      req.setTicket(this.ticket.getBytes());
      req.setGroupName(groupName);
      // As with newUser, the group is not saved here; setUserGroup sends it.
      req.setSaveToDB(false);

      beforeWebServiceCall(req, WebServiceOperation.NewGroup, groupName);
      NewGroupResponse resp = null;
      try {
        resp = this.stub.getApi().newGroup(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.NewGroup);
      }
      checkStatus(resp.getStatus(), WebServiceOperation.NewGroup);

      return new JaxWsFileroUserGroup(resp.getNewGroupResult());

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.NewGroup, ex);
    }
  }

  @Override
  public long setUserGroup(final FileroUserGroup group)
      throws FileroException
  {
    checkTicket();

    final SetGroup req = new SetGroup();
    req.setTicket(this.ticket.getBytes());
    // Casts to JaxWsFileroUserGroup to send its web service form; any other implementation fails
    // with ClassCastException.
    req.setGroup(((JaxWsFileroUserGroup) group).getWsGroup());
    try {
      beforeWebServiceCall(req, WebServiceOperation.SetGroup, group.getName());
      SetGroupResponse resp = null;
      try {
        resp = this.stub.getApi().setGroup(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.SetGroup);
      }
      checkStatus(resp.getSetGroupResult(), WebServiceOperation.SetGroup);

      final long id = resp.getSetGroupResult().getId();
      ((JaxWsFileroUserGroup) group).setId(id);
      // Drops the group's cache entries by id and by name after the id has been written back.
      getDataSource().groupCacheInvalidate(id, group.getName());
      return id;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.SetGroup, ex);
    }
  }

  @Override
  public List<FileroReportTemplate> getReportTemplates(boolean includeInactive)
  {
    checkTicket();

    try {
      final GetReportingTemplates req = new GetReportingTemplates();
      req.setTicket(this.ticket.getBytes());

      beforeWebServiceCall(req, WebServiceOperation.GetReportingTemplates);
      GetReportingTemplatesResponse resp = null;
      try {
        resp = this.stub.getApi().getReportingTemplates(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetReportingTemplates);
      }

      checkStatus(resp.getStatus(), WebServiceOperation.GetReportingTemplates);

      final List<FileroReportTemplate> templates = new ArrayList<>();
      // Templates keep the server's order. Each one is wrapped before the active check, since
      // isActive is read from the wrapper.
      for (final ReportWeaverTemplateType wsTemplate : resp.getGetReportingTemplatesResult().getReportWeaverTemplate()) {
        final JaxWsFileroReportTemplate template = new JaxWsFileroReportTemplate(wsTemplate);
        // skip inactive templates unless requested
        if (!includeInactive && !template.isActive()) {
          continue;
        }
        templates.add(template);
      }
      return templates;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetReportingTemplates, ex);
    }
  }

  /**
   * Runs a report template as a PDF with optional parameters and language, and returns the
   * produced file, or null when no content came back.
   */
  @Override
  public FileroFileStream runReportTemplate(final long reportId, final Map<String, String> parameters,
                                            final Locale locale)
  {
    checkTicket();

    final RunReportPdf req = new RunReportPdf();
    req.setTicket(this.ticket.getBytes());
    req.setReportId(reportId);
    // A null map sends no parameter list at all; otherwise each entry becomes one name-value pair.
    if (parameters != null) {
      final ArrayOfKeyValuePairType params = new ArrayOfKeyValuePairType();
      req.setParams(params);
      parameters.forEach((key, value) -> {
        final KeyValuePairType pair = new KeyValuePairType();
        pair.setName(key);
        pair.setValue(value);
        params.getKeyValuePair().add(pair);
      });
    }
    if (locale != null) {
      // The locale travels as a BCP 47 tag, so Locale.GERMANY is sent as "de-DE"; without a
      // locale, no language is sent.
      req.setLang(locale.toLanguageTag());
    }

    try {
      DataHandler dataHandler = null;
      beforeWebServiceCall(req, WebServiceOperation.RunReportPdf, reportId);
      RunReportPdfResponse resp = null;
      try {
        resp = this.stub.getApi().runReportPdf(req);
        if (resp.getRunReportPdfResult() != null && resp.getRunReportPdfResult().getValue() != null) {
          dataHandler = resp.getRunReportPdfResult().getValue();
          // replace data handler to avoid processing duplication
          resp.getRunReportPdfResult().setValue(new DataHandler(new ByteArrayDataSource(OMITTED_BYTES)));
        }
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.RunReportPdf);
      }

      // Here the status is checked before the null check, so a failed report throws even when no
      // document came back.
      checkStatus(resp.getStatus(), WebServiceOperation.RunReportPdf);

      if (dataHandler == null) {
        return null;
      }

      final StreamType streamWs = resp.getRunReportPdfResult();

      final String fileName = streamWs.getFileName();
      final String mimeType = streamWs.getMimeType();

      // File name and MIME type come from the same result whose value was swapped for the
      // placeholder; only the value was replaced.
      return new DataHandlerFileroFileStream(fileName, mimeType, dataHandler);

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.RunReportPdf, ex);
    }
  }

  /**
   * Fetches the translations of one message ID in the configured message domain, keyed by locale.
   */
  private Map<Locale, String> getTranslations(String messageId)
  {
    // Without a configured message domain, no request is made and an empty map comes back, so
    // checkStatus attaches an empty map.
    String messageDomain = getDataSource().getParsedConf().getMessageDomain();
    if (messageDomain == null || messageDomain.isEmpty()) {
      return Collections.emptyMap();
    }

    final GetFileroTranslation req = new GetFileroTranslation();
    req.setTicket(this.ticket.getBytes());
    req.setMessageId(messageId);
    req.setMessageDomain(getDataSource().getParsedConf().getMessageDomain());

    try {
      beforeWebServiceCall(req, WebServiceOperation.GetFileroTranslation);
      GetFileroTranslationResponse resp = null;
      try {
        resp = this.stub.getApi().getFileroTranslation(req);
      } finally {
        afterWebServiceCall(resp, WebServiceOperation.GetFileroTranslation);
      }

      checkStatus(resp.getStatus(), WebServiceOperation.GetFileroTranslation);

      Map<Locale, String> translations = new HashMap<>();
      for (PairOfGetFileroTranslationResultKeyStringType pair : resp.getGetFileroTranslationResult()
          .getString()) {
        // Keys are language tags turned into locales, so "de" becomes a locale equal to
        // Locale.GERMAN.
        Locale locale = Locale.forLanguageTag(pair.getGetFileroTranslationResultKey());
        translations.put(locale, pair.getValue());
      }
      return translations;

    } catch (final WebServiceException ex) {
      throw getDataSource().handleWebServiceException(WebServiceOperation.GetFileroTranslation, ex);
    }
  }

  @Override
  public void close()
      throws FileroException
  {
    // A second close returns at once, since the stub was cleared by the first.
    if (this.stub == null) {
      return;
    }
    try {
      // Hands stub and ticket back to the data source. The finally block clears both even when the
      // release fails, so the connection counts as closed either way and later calls fail in
      // checkTicket.
      getDataSource().releaseConnection(this.stub, this.ticket);
    } finally {
      this.stub = null;
      this.ticket = null;
    }
  }

  /**
   * Helper method for checking the result status of FILERO API calls.
   * 
   * @param status
   *          Status to check. Must not be {@code null}.
   * @param operation
   *          Performed web service operation (if any). Used in produced output.
   */
  private void checkStatus(final StatusType status, final WebServiceOperation operation)
      throws FileroException
  {
    // The status message is passed on as is; the overload below calls contains on it, so it must
    // not be null.
    checkStatus(status.getCode(), status.getMsg(), operation);
  }

  /**
   * Helper method for checking the result status of FILERO API calls.
   * 
   * @param code
   *          Status code to check.
   * @param message
   *          Status message.
   * @param operation
   *          Performed web service operation (if any). Used in produced output.
   */
  private void checkStatus(final long code, final String message, final WebServiceOperation operation)
      throws FileroException
  {
    // 1 is the only success code; any other code ends in a thrown exception.
    if (code != 1L) {

      boolean possiblyTemporary = false;

      // invalid ticket
      if (code == 5006L) {
        // immediately invalidate the ticket to avoid using it again in an invalid state
        String msg = "Marking FILERO ticket as invalid (status code %s) for user '%s' at '%s'.";
        // The log text names the ticket's user and the endpoint base URL and is built before the
        // ticket is invalidated.
        msg = String.format(msg, 5006L, this.ticket.getUsername(),
            getDataSource().getEndpointBaseUrl());
        getDataSource().getLogger().fine(msg);
        this.ticket.invalidate();

        possiblyTemporary = true;
      }

      // further status codes treated as possibly temporary
      else if (code == 5803L) {
        // This code and the next only set the possiblyTemporary flag; they get no other handling.
        possiblyTemporary = true;
      }
      else if (code == 5915L) {
        possiblyTemporary = true;
      }

      // try to find localized message
      String messageId = null;
      Map<Locale, String> messages = null;
      // A message of the form "MSG_1 ----- some text" carries a message ID before the separator,
      // here "MSG_1". A blank prefix yields no ID and so no translation request.
      if (message.contains(" ----- ")) {
        int pos = message.indexOf(" ----- ");
        messageId = message.substring(0, pos).trim();
        if (messageId.isEmpty()) {
          messageId = null;
        }
      }
      if (messageId != null) {
        // Translation failures are logged and swallowed, so the original status still becomes the
        // thrown exception.
        try {
          messages = getTranslations(messageId);
        } catch (RuntimeException ex) {
          String msg = "Failed to get translations for message ID '%s'.";
          msg = String.format(msg, messageId);
          getDataSource().getLogger().log(Level.SEVERE, msg, ex);
        }
      }

      final FileroException fileroException;

      // Some codes map to exception subclasses built without the temporary flag. Only the generic
      // FileroException carries that flag, which 5006, 5803 and 5915 reach.
      if (code == 1019L || code == 3421L || code == 3423L) {
        fileroException = new FileroNameAlreadyExistsException(message, code);
      } else if (code == 5004L) {
        fileroException = new FileroAccessDeniedException(message, code);
      } else if (code == 5002L || code == 3606L) {
        fileroException = new FileroNotFoundException(message, code);
      } else {
        fileroException = new FileroException(message, code, possiblyTemporary);
      }

      // The message ID and translations are attached to whichever exception type was chosen.
      // messages stays null when no ID was found or the lookup failed.
      if (messageId != null) {
        fileroException.setMessageId(messageId);
      }
      if (message != null) {
        fileroException.setLocalizedMessages(messages);
      }

      throw fileroException;
    }
  }

  /**
   * Fetches one catalog part with classes and archives. No status check is made, and a
   * WebServiceException is left for loadCatalog to convert.
   */
  private CatalogPartType _getCatalogPart(final long partNo)
      throws WebServiceException
  {
    final GetCatalogPart req = new GetCatalogPart();
    req.setTicket(this.ticket.getBytes());
    req.setPartNo(partNo);
    // Every part request asks for both classes and archives, since loadCatalog reads both from
    // every part.
    req.setIncludeClasses(true);
    req.setIncludeArchives(true);

    beforeWebServiceCall(req, WebServiceOperation.GetCatalog);
    GetCatalogPartResponse resp = null;
    try {
      resp = this.stub.getApi().getCatalogPart(req);
    } finally {
      afterWebServiceCall(resp, WebServiceOperation.GetCatalog);
    }
    return resp.getGetCatalogPartResult();
  }

  /**
   * Guards every ticket-based call. In this class only close sets the ticket to null, so a null
   * ticket means the connection was closed.
   */
  private void checkTicket()
  {
    if (this.ticket == null) {
      final String msg =
          "This FILERO connection has already been closed.";
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Checks the record type and throws an exception if the record object was generated for another
   * data source/web service stack implementation.
   * 
   * @param record
   *          Record to check.
   */
  private void checkRecord(final FileroRecord record)
  {
    // Rejects records of other implementations with IllegalArgumentException before any later cast
    // to JaxWsFileroRecord could fail.
    if (!(record instanceof JaxWsFileroRecord)) {
      final String msg =
          "The given FILERO record's implementing class"
              + " does not match the data source implementation.";
      throw new IllegalArgumentException(msg);
    }
  }

}
