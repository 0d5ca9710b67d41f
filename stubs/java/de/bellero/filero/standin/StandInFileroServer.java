// Stand-in for the real document server, which cannot be had here: a small in-memory server for the
// tests and the example. It implements the generated port interface and answers every operation from
// the requests it got and its own state; its starting data is read from /standin-data.xml.
//
// Rules of the stand-in:
// - Login with a user name and password of the data file (admin/admin); a wrong one, or a disabled or
//   deleted user, gets 5004 (LOGIN_FAILED). Every other call needs a ticket from Login, else 5006
//   (GetCatalogPart and GetFileroSystemInformation have no status and answer with a SOAP fault);
//   GetFileroTranslation answers without a ticket.
// - Members of the group "Readers" may only read: each call that changes something gets 5004.
// - GlobalSearch: expr "*" finds every record, a class name the records of that class, any other text
//   the records with an attribute value that contains it, ignoring case. ExactSearch: the records of
//   class expr (or of every class for "*") whose attribute values equal every given name/value as text.
//   "CurrentVersion" leaves deleted records out, "AllVersions" finds them too.
// - A new record goes to its archive node id or path; with neither, under its parent's node path plus
//   "." plus its class name when that node exists, else to its parent's node.
// - MoveRecord: newArchiveNode "0" keeps the node, no newParentId keeps the parent. DeleteRecord marks
//   the record deleted; children lists leave deleted records out.
// - GetThumbnail: a PNG of the stored image scaled to fit maxWidth x maxHeigth (each 128 when not
//   given), never enlarged; 3001 when the value is no image.
// - AddDocument makes a record of the data file's document class under the parent: the file name goes
//   into its title attribute, the content into its content stream.
// - GetCatalogPart splits the classes, and likewise the archive nodes, into one part per PART_SIZE
//   classes; part 0 is part 1.
// - Record ids, and the ids of new users and groups, count from 1000; a record's identifier (and its
//   IdGenerator value) is "ClassName-id". The version counts every change, streams included.
package de.bellero.filero.standin;

import com.filero4.jaxws.*;
import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.util.ByteArrayDataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.jws.WebService;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.*;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.MTOM;
import javax.xml.ws.soap.SOAPFaultException;

@MTOM
@WebService(endpointInterface = "com.filero4.jaxws.FileroApi")
public class StandInFileroServer implements FileroApi {

  private static final int PART_SIZE = 2;
  private static final int THUMBNAIL_SIZE = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final StandInData data;
  private final Map<String, Long> tickets = new HashMap<>();
  private final Map<Long, String> passwords = new HashMap<>();
  private final Map<Long, RecordApiMetaInfoType> records = new TreeMap<>();
  /** Stream values by "recordId/attributeName". */
  private final Map<String, Content> streams = new HashMap<>();
  private final ZonedDateTime started = ZonedDateTime.now();
  private long nextId = 1000;
  /** The caller of the running call. */
  private UserDefType me;
  private HttpServer http;
  private Endpoint endpoint;

  private record Content(String fileName, String mimeType, byte[] bytes) {
  }

  public StandInFileroServer() {
    data = JAXB.unmarshal(StandInFileroServer.class.getResource("/standin-data.xml"), StandInData.class);
    // computed from the data: passwords kept apart, member display values, node paths, field layout
    for (UserDefType u : data.users) {
      passwords.put(u.getId(), u.getPassword());
      u.setPassword(null);
    }
    for (GroupType g : data.groups) {
      g.getMembers().forEach(m -> m.setValue(user(null, Long.valueOf(m.getName())).getLoginname()));
    }
    for (ArchiveDescType n : data.archives) {
      n.setQualifiedArchiveName(n.getParentID() == 0 ? n.getName()
          : node(Long.toString(n.getParentID())).getQualifiedArchiveName() + "." + n.getName());
    }
    for (ClassDefinitionType c : data.classes) {
      long position = 0;
      for (FieldDefinitionType f : c.getFieldDefinitions().getFieldDefinition()) {
        f.setLayoutPosition(++position);
        f.setSpanOver(f.getSpanOver() != null ? f.getSpanOver() : 1L);
        f.setMultiValueLines(f.isMultiValue() ? 3L : 1L);
      }
    }
  }

  /** Publishes a new stand-in at http://localhost:PORT/filero; port 0 takes a free port. */
  public static StandInFileroServer start(int port) {
    StandInFileroServer server = new StandInFileroServer();
    try {
      server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    server.endpoint = Endpoint.create(server);
    server.endpoint.publish(server.http.createContext("/filero"));
    server.http.start();
    return server;
  }

  public String getUrl() {
    return "http://localhost:" + http.getAddress().getPort() + "/filero";
  }

  public void stop() {
    endpoint.stop();
    http.stop(0);
  }

  public static void main(String[] args) {
    StandInFileroServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    System.out.println("Stand-in document server at " + server.getUrl() + " (user admin, password admin)");
  }

  // --- calls, status and messages

  /** An error answer: the status for a message id of the data file, its msg `ID ----- text: detail`. */
  private final class Fail extends RuntimeException {
    final StatusType status;

    Fail(String messageId, Object detail) {
      super(messageId, null, false, false);
      StandInData.Message m = message(messageId);
      status = status(m.code, 0, messageId + " ----- " + m.texts.get(0).text + (detail != null ? ": " + detail : ""));
    }
  }

  private static StatusType status(long code, long id, String msg) {
    StatusType s = new StatusType();
    s.setCode(code);
    s.setId(id);
    s.setMsg(msg);
    return s;
  }

  private synchronized StatusType call(byte[] ticket, Supplier<StatusType> body) {
    Long userId = ticket == null ? null : tickets.get(Base64.getEncoder().encodeToString(ticket));
    me = data.users.stream().filter(u -> u.getId().equals(userId)).findFirst().orElse(null);
    try {
      if (me == null) {
        throw new Fail("INVALID_TICKET", null);
      }
      return body.get();
    } catch (Fail f) {
      return f.status;
    }
  }

  private StatusType run(byte[] ticket, Runnable body) {
    return call(ticket, () -> {
      body.run();
      return status(1, 0, null);
    });
  }

  /** For the answers without a status: an error becomes a SOAP fault. */
  private void runOrFault(byte[] ticket, Runnable body) {
    StatusType s = run(ticket, body);
    if (s.getCode() != 1) {
      try {
        throw new SOAPFaultException(SOAPFactory.newInstance().createFault(s.getMsg(), new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server")));
      } catch (SOAPException ex) {
        throw new WebServiceException(ex);
      }
    }
  }

  private void writable() {
    if (data.groups.stream().anyMatch(g -> g.getName().equals("Readers")
        && g.getMembers().stream().anyMatch(m -> m.getName().equals(me.getId().toString())))) {
      throw new Fail("ACCESS_DENIED", me.getLoginname());
    }
  }

  private StandInData.Message message(String id) {
    return data.messages.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
  }

  private <T> T find(Collection<T> all, Predicate<T> test, String messageId, Object detail) {
    return all.stream().filter(test).findFirst().orElseThrow(() -> new Fail(messageId, detail));
  }

  @Override
  public synchronized LoginResponse login(Login req) {
    LoginResponse resp = new LoginResponse();
    UserDefType u = data.users.stream().filter(x -> x.getLoginname().equals(req.getUsername())).findFirst().orElse(null);
    if (u == null || u.isDisabled() || u.isDeleted() || !Objects.equals(passwords.get(u.getId()), req.getPassword())) {
      resp.setStatus(new Fail("LOGIN_FAILED", req.getUsername()).status);
      return resp;
    }
    byte[] ticket = new byte[16];
    RANDOM.nextBytes(ticket);
    tickets.put(Base64.getEncoder().encodeToString(ticket), u.getId());
    resp.setStatus(status(1, 0, null));
    resp.setTicket(ticket);
    return resp;
  }

  @Override
  public GetFileroTranslationResponse getFileroTranslation(GetFileroTranslation req) {
    // answered without a ticket, so that an invalid ticket's message can be translated; its own error
    // has no message id, else the client would ask for that one's translation in turn
    GetFileroTranslationResponse resp = new GetFileroTranslationResponse();
    StandInData.Message m = "filero".equals(req.getMessageDomain()) ? message(req.getMessageId()) : null;
    if (m == null) {
      resp.setStatus(status(3606, 0, "No message " + req.getMessageId() + " in domain " + req.getMessageDomain()));
      return resp;
    }
    resp.setStatus(status(1, 0, null));
    resp.setGetFileroTranslationResult(new ArrayOfPairOfGetFileroTranslationResultKeyStringType());
    for (StandInData.Text t : m.texts) {
      PairOfGetFileroTranslationResultKeyStringType pair = new PairOfGetFileroTranslationResultKeyStringType();
      pair.setGetFileroTranslationResultKey(t.lang);
      pair.setValue(t.text);
      resp.getGetFileroTranslationResult().getString().add(pair);
    }
    return resp;
  }

  @Override
  public GetFileroSystemInformationResponse getFileroSystemInformation(GetFileroSystemInformation req) {
    GetFileroSystemInformationResponse resp = new GetFileroSystemInformationResponse();
    runOrFault(req.getTicket(), () -> {
      FileroSystemInformationType info = new FileroSystemInformationType();
      info.setMajor(4);
      info.setBuild("stand-in");
      info.setBuildDate(started.toLocalDate().toString());
      info.setBuildTime(started.toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString());
      resp.setGetFileroSystemInformationResult(info);
    });
    return resp;
  }

  // --- catalog and archive nodes

  private ClassDefinitionType cls(String name) {
    return find(data.classes, c -> c.getName().equals(name), "CLASS_NOT_FOUND", name);
  }

  private static FieldDefinitionType field(ClassDefinitionType c, String name) {
    return c.getFieldDefinitions().getFieldDefinition().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
  }

  /** The node for a node id or path (a leading "." is dropped). */
  private ArchiveDescType node(String idOrPath) {
    String key = idOrPath.startsWith(".") ? idOrPath.substring(1) : idOrPath;
    return find(data.archives, n -> key.equals(n.getQualifiedArchiveName()) || key.equals(Long.toString(n.getArchiveNodeID())),
        "NODE_NOT_FOUND", idOrPath);
  }

  private static <T> List<T> part(List<T> all, int partNo, int partCount) {
    return partNo > partCount ? List.of() : all.subList(all.size() * (partNo - 1) / partCount, all.size() * partNo / partCount);
  }

  @Override
  public GetCatalogPartResponse getCatalogPart(GetCatalogPart req) {
    GetCatalogPartResponse resp = new GetCatalogPartResponse();
    runOrFault(req.getTicket(), () -> {
      int count = Math.max(1, (data.classes.size() + PART_SIZE - 1) / PART_SIZE);
      int partNo = (int) Math.max(1, req.getPartNo());
      CatalogPartType p = new CatalogPartType();
      p.setPartCount(count);
      p.setClasses(new ArrayOfClassDefinitionType());
      p.setArchives(new ArrayOfArchiveDescType());
      if (req.isIncludeClasses()) {
        p.getClasses().getClassDefinition().addAll(part(data.classes, partNo, count));
      }
      if (req.isIncludeArchives()) {
        p.getArchives().getArchiveDesc().addAll(part(data.archives, partNo, count));
      }
      resp.setGetCatalogPartResult(p);
    });
    return resp;
  }

  @Override
  public GetClassDefinitionResponse getClassDefinition(GetClassDefinition req) {
    GetClassDefinitionResponse resp = new GetClassDefinitionResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGetClassDefinitionResult(cls(req.getClassName()))));
    return resp;
  }

  @Override
  public GetArchiveNodeIdPathResponse getArchiveNodeIdPath(GetArchiveNodeIdPath req) {
    GetArchiveNodeIdPathResponse resp = new GetArchiveNodeIdPathResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      ArchiveDescType n = node(req.getArchiveNode());
      resp.setGetArchiveNodeIdPathResult(req.getArchiveNode().matches("\\d+") ? n.getQualifiedArchiveName()
          : Long.toString(n.getArchiveNodeID()));
    }));
    return resp;
  }

  // --- records

  private RecordApiMetaInfoType rec(long id) {
    return find(records.values(), r -> r.getId() == id, "RECORD_NOT_FOUND", id);
  }

  private static XMLGregorianCalendar now() {
    return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(GregorianCalendar.from(ZonedDateTime.now()));
  }

  private void touch(RecordApiMetaInfoType r) {
    r.setVersion(r.getVersion() + 1);
    r.setChangeTimeStamp(now());
    r.setChangeUser(me.getLoginname());
  }

  private static void setNode(RecordApiType r, ArchiveDescType n) {
    r.setArchiveNodeId(n.getArchiveNodeID());
    r.setArchiveNodePath(n.getQualifiedArchiveName());
  }

  /** A field's default value as text (ISO forms); "now" where the field asks for it. */
  private static String defaultText(FieldDefinitionType f) {
    Object v = null;
    try {
      // every field type with a default has getDefaultValue(), a Boolean one isDefaultValue()
      v = f.getClass().getMethod(f instanceof BooleanDefinitionType ? "isDefaultValue" : "getDefaultValue").invoke(f);
    } catch (ReflectiveOperationException ex) {
      // no default value
    }
    if (v instanceof JAXBElement) {
      v = ((JAXBElement<?>) v).getValue();
    }
    if (f instanceof DateDefinitionType && ((DateDefinitionType) f).isDefaultSystemDateFlag()) {
      v = LocalDate.now();
    } else if (f instanceof TimeDefinitionType && ((TimeDefinitionType) f).isDefaultSystemTimeFlag()) {
      v = LocalTime.now().truncatedTo(ChronoUnit.SECONDS);
    } else if (f instanceof TimeStampDefinitionType && ((TimeStampDefinitionType) f).isDefaultSystemTimeStampFlag()) {
      v = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }
    return v == null ? null : v.toString();
  }

  /** The attributes of a new record: every non-stream field with its default, and the empty streams if asked. */
  private static ArrayOfAttributeApiType defaults(ClassDefinitionType c, boolean streams) {
    ArrayOfAttributeApiType attributes = new ArrayOfAttributeApiType();
    for (FieldDefinitionType f : c.getFieldDefinitions().getFieldDefinition()) {
      AttributeApiType a;
      if (f instanceof StreamDefinitionType) {
        if (!streams) {
          continue;
        }
        a = ((StreamDefinitionType) f).isIsCharacterStream() ? new AttributeCharacterStreamApiType() : new AttributeBinaryStreamApiType();
      } else if (f instanceof FieldDefinitionLinkType) {
        continue;
      } else {
        a = new AttributeApiType();
        a.setValue(defaultText(f));
      }
      a.setName(f.getName());
      attributes.getAttributeApi().add(a);
    }
    return attributes;
  }

  private static AttributeApiType attribute(RecordApiType r, String name) {
    return r.getAttributes().getAttributeApi().stream().filter(a -> a.getName().equals(name)).findFirst().orElse(null);
  }

  /** Creates (id <= 0: its new id from newIds or the next free one) or updates a record; gives its id. */
  private long save(RecordApiType in, Map<Long, Long> newIds) {
    RecordApiMetaInfoType r;
    if (in.getId() > 0) {
      r = rec(in.getId());
    } else {
      ClassDefinitionType c = cls(in.getClassname());
      Long parentId = in.getParentId() == null ? null : newIds.getOrDefault(in.getParentId(), in.getParentId());
      RecordApiMetaInfoType parent = parentId == null || parentId == 0 ? null : rec(parentId);
      String path = in.getArchiveNodePath();
      ArchiveDescType n;
      if (in.getArchiveNodeId() != null && in.getArchiveNodeId() != 0) {
        n = node(in.getArchiveNodeId().toString());
      } else if (path != null && !path.isEmpty() && !path.equals("0")) {
        n = node(path);
      } else if (parent != null) {
        String below = parent.getArchiveNodePath() + "." + c.getName();
        n = node(data.archives.stream().anyMatch(x -> x.getQualifiedArchiveName().equals(below)) ? below : parent.getArchiveNodePath());
      } else {
        throw new Fail("NODE_NOT_FOUND", "none given");
      }
      r = new RecordApiMetaInfoType();
      r.setId(newIds.computeIfAbsent(in.getId(), k -> nextId++));
      r.setClassname(c.getName());
      r.setParentId(parent == null ? 0L : parent.getId());
      setNode(r, n);
      r.setAttributes(defaults(c, false));
      r.setIdentifier(c.getName() + "-" + r.getId());
      for (FieldDefinitionType f : c.getFieldDefinitions().getFieldDefinition()) {
        if (f instanceof IdGeneratorType) {
          attribute(r, f.getName()).setValue(r.getIdentifier());
        }
      }
      r.setCreationTimeStamp(now());
      r.setCreationUser(me.getLoginname());
      records.put(r.getId(), r);
    }
    ClassDefinitionType c = cls(r.getClassname());
    if (in.getAttributes() != null) {
      for (AttributeApiType a : in.getAttributes().getAttributeApi()) {
        AttributeApiType stored = attribute(r, a.getName());
        if (stored != null && !(field(c, a.getName()) instanceof IdGeneratorType)) {
          stored.setValue(a.getValue());
        }
      }
    }
    touch(r);
    return r.getId();
  }

  /** A copy of the record with only the attributes whose field type name (e.g. "Boolean") is wanted. */
  private RecordApiMetaInfoType view(RecordApiMetaInfoType r, TypeRuleType rule) {
    RecordApiMetaInfoType v = new RecordApiMetaInfoType();
    v.setId(r.getId());
    v.setClassname(r.getClassname());
    v.setParentId(r.getParentId());
    v.setArchiveNodeId(r.getArchiveNodeId());
    v.setArchiveNodePath(r.getArchiveNodePath());
    v.setIdentifier(r.getIdentifier());
    v.setVersion(r.getVersion());
    v.setDeleted(r.isDeleted());
    v.setCreationTimeStamp(r.getCreationTimeStamp());
    v.setCreationUser(r.getCreationUser());
    v.setChangeTimeStamp(r.getChangeTimeStamp());
    v.setChangeUser(r.getChangeUser());
    v.setAttributes(new ArrayOfAttributeApiType());
    ClassDefinitionType c = cls(r.getClassname());
    for (AttributeApiType a : r.getAttributes().getAttributeApi()) {
      String type = field(c, a.getName()).getClass().getSimpleName().replaceFirst("(Definition)?Type$", "");
      if (rule == null || rule.getTypesWanted().getString().contains(type)) {
        v.getAttributes().getAttributeApi().add(a);
      }
    }
    return v;
  }

  private UserObjectDescType desc(RecordApiMetaInfoType r) {
    UserObjectDescType d = new UserObjectDescType();
    d.setId(r.getId());
    d.setParentId(r.getParentId());
    d.setClassName(r.getClassname());
    d.setIdentifier(r.getIdentifier());
    d.setArchiveNode(node(r.getArchiveNodeId().toString()));
    return d;
  }

  @Override
  public NewRecordApiResponse newRecordApi(NewRecordApi req) {
    NewRecordApiResponse resp = new NewRecordApiResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      ClassDefinitionType c = cls(req.getClassName());
      RecordApiType r = new RecordApiType();
      r.setClassname(c.getName());
      r.setParentId(0L);
      r.setArchiveNodeId(0L);
      if (req.getArchiveNode() != null && !req.getArchiveNode().equals("0")) {
        setNode(r, node(req.getArchiveNode()));
      }
      r.setAttributes(defaults(c, true));
      resp.setNewRecordApiResult(r);
    }));
    return resp;
  }

  @Override
  public GetRecordApiMetaInfoResponse getRecordApiMetaInfo(GetRecordApiMetaInfo req) {
    GetRecordApiMetaInfoResponse resp = new GetRecordApiMetaInfoResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGetRecordApiMetaInfoResult(view(rec(req.getId()), req.getRuleSet()))));
    return resp;
  }

  @Override
  public GetRecordApiMetaInfosResponse getRecordApiMetaInfos(GetRecordApiMetaInfos req) {
    GetRecordApiMetaInfosResponse resp = new GetRecordApiMetaInfosResponse();
    resp.setStatus(run(req.getTicket(), () -> req.getIds().getInteger().stream().filter(records::containsKey)
        .forEach(id -> resp.getGetRecordApiMetaInfosResult().add(view(records.get(id), req.getRuleSet())))));
    return resp;
  }

  @Override
  public GetUserObjectDescResponse getUserObjectDesc(GetUserObjectDesc req) {
    GetUserObjectDescResponse resp = new GetUserObjectDescResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGetUserObjectDescResult(desc(rec(req.getId())))));
    return resp;
  }

  @Override
  public GetUserObjectDescsResponse getUserObjectDescs(GetUserObjectDescs req) {
    GetUserObjectDescsResponse resp = new GetUserObjectDescsResponse();
    resp.setStatus(run(req.getTicket(), () -> req.getIds().getInteger().stream().filter(records::containsKey)
        .forEach(id -> resp.getGetUserObjectDescsResult().add(desc(records.get(id))))));
    return resp;
  }

  @Override
  public GetChildrenAsIdClassNamePairResponse getChildrenAsIdClassNamePair(GetChildrenAsIdClassNamePair req) {
    GetChildrenAsIdClassNamePairResponse resp = new GetChildrenAsIdClassNamePairResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      rec(req.getId());
      List<String> only = req.getIncludeClasses() == null ? List.of() : req.getIncludeClasses().getIncludeClassesItem();
      for (RecordApiMetaInfoType r : records.values()) {
        if (r.getParentId() == req.getId() && !r.isDeleted() && (only.isEmpty() || only.contains(r.getClassname()))) {
          IdClassNamePairType pair = new IdClassNamePairType();
          pair.setId(r.getId());
          resp.getGetChildrenAsIdClassNamePairResult().add(pair);
        }
      }
    }));
    return resp;
  }

  @Override
  public SetRecordApiResponse setRecordApi(SetRecordApi req) {
    SetRecordApiResponse resp = new SetRecordApiResponse();
    resp.setSetRecordApiResult(call(req.getTicket(), () -> {
      writable();
      return status(1, save(req.getRec(), new HashMap<>()), null);
    }));
    return resp;
  }

  @Override
  public SetRecordApiStructureResponse setRecordApiStructure(SetRecordApiStructure req) {
    SetRecordApiStructureResponse resp = new SetRecordApiStructureResponse();
    resp.setSetRecordApiStructureResult(call(req.getTicket(), () -> {
      writable();
      // new records get their ids first: a child may name a new parent listed before it by its temporary id
      Map<Long, Long> newIds = new HashMap<>();
      List<RecordApiType> structure = req.getStructure().getRecordApi();
      structure.stream().filter(r -> r.getId() <= 0).forEach(r -> newIds.put(r.getId(), nextId++));
      Map<Long, Long> mapping = new LinkedHashMap<>();
      for (RecordApiType r : structure) {
        mapping.put(r.getId(), save(r, newIds));
      }
      String msg = mapping.entrySet().stream().map(e -> e.getKey() + "->" + e.getValue()).collect(Collectors.joining(";"));
      return status(1, mapping.values().iterator().next(), msg);
    }));
    return resp;
  }

  @Override
  public MoveRecordResponse moveRecord(MoveRecord req) {
    MoveRecordResponse resp = new MoveRecordResponse();
    resp.setMoveRecordResult(run(req.getTicket(), () -> {
      writable();
      RecordApiMetaInfoType r = rec(req.getRecordId());
      Long parentId = req.getNewParentId();
      if (parentId != null && parentId != 0) {
        rec(parentId);
      }
      String target = req.getNewArchiveNode();
      ArchiveDescType n = target == null || target.equals("0") ? null : node(target);
      if (parentId != null) {
        r.setParentId(parentId);
      }
      if (n != null) {
        setNode(r, n);
      }
      touch(r);
    }));
    return resp;
  }

  @Override
  public DeleteRecordResponse deleteRecord(DeleteRecord req) {
    DeleteRecordResponse resp = new DeleteRecordResponse();
    resp.setDeleteRecordResult(run(req.getTicket(), () -> {
      writable();
      RecordApiMetaInfoType r = rec(req.getId());
      r.setDeleted(true);
      touch(r);
    }));
    return resp;
  }

  // --- search

  /** match null: GlobalSearch, else ExactSearch (see the rules at the top). */
  private SearchType search(String type, String expr, List<MatchingAttributeType> match) {
    long start = System.nanoTime();
    boolean all = "AllVersions".equals(type);
    String text = expr.toLowerCase(Locale.ROOT);
    List<RecordApiMetaInfoType> found = new ArrayList<>();
    for (RecordApiMetaInfoType r : records.values()) {
      boolean ofClass = expr.equals("*") || expr.equals(r.getClassname());
      boolean hit = match != null
          ? ofClass && match.stream().allMatch(m -> {
            AttributeApiType a = attribute(r, m.getName());
            return a != null && Objects.equals(a.getValue(), m.getValue());
          })
          : ofClass || r.getAttributes().getAttributeApi().stream()
              .anyMatch(a -> a.getValue() != null && a.getValue().toLowerCase(Locale.ROOT).contains(text));
      if (hit && (all || !r.isDeleted())) {
        found.add(r);
      }
    }
    long searched = System.nanoTime();
    SearchType s = new SearchType();
    s.setSearchExpression(expr);
    s.setFindDeleted(all);
    found.forEach(r -> s.getResult().add(r.getId() + "||" + r.getClassname()));
    s.setSearchTime(String.format(Locale.ROOT, "%.3f", (searched - start) / 1e9));
    s.setAdminTime(String.format(Locale.ROOT, "%.3f", (System.nanoTime() - searched) / 1e9));
    return s;
  }

  @Override
  public GlobalSearchResponse globalSearch(GlobalSearch req) {
    GlobalSearchResponse resp = new GlobalSearchResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGlobalSearchResult(search(req.getType(), req.getExpr(), null))));
    return resp;
  }

  @Override
  public ExactSearchResponse exactSearch(ExactSearch req) {
    ExactSearchResponse resp = new ExactSearchResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setExactSearchResult(search(req.getType(), req.getExpr(),
        req.getAttributesToMatch() == null ? List.of() : req.getAttributesToMatch().getMatchingAttribute()))));
    return resp;
  }

  // --- streams

  /** The value of a record's stream attribute, null when it has none; 3001 when there is no such attribute. */
  private Content content(long id, String attributeName) {
    RecordApiMetaInfoType r = records.get(id);
    if (r == null || !(field(cls(r.getClassname()), attributeName) instanceof StreamDefinitionType)) {
      throw new Fail("STREAM_NOT_FOUND", id + "/" + attributeName);
    }
    return streams.get(id + "/" + attributeName);
  }

  private void store(long id, String attributeName, String fileName, byte[] bytes, String mimeType) {
    writable();
    content(id, attributeName);
    if (bytes.length == 0 && (fileName == null || fileName.isEmpty())) {
      streams.remove(id + "/" + attributeName);
    } else {
      String type = mimeType != null || fileName == null ? mimeType : URLConnection.guessContentTypeFromName(fileName);
      streams.put(id + "/" + attributeName, new Content(fileName, type != null ? type : "application/octet-stream", bytes));
    }
    touch(records.get(id));
  }

  private static byte[] bytes(DataHandler handler) {
    try {
      return handler == null ? new byte[0] : handler.getInputStream().readAllBytes();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private static StreamType stream(byte[] bytes, String fileName, String mimeType) {
    StreamType s = new StreamType();
    s.setValue(new DataHandler(new ByteArrayDataSource(bytes, mimeType)));
    s.setFileName(fileName);
    s.setMimeType(mimeType);
    return s;
  }

  @Override
  public SetStreamResponse setStream(SetStream req) {
    SetStreamResponse resp = new SetStreamResponse();
    byte[] bytes = bytes(req.getStream());
    resp.setSetStreamResult(run(req.getTicket(), () -> store(req.getId(), req.getAttributeName(), req.getFileName(), bytes, null)));
    return resp;
  }

  @Override
  public SetTextStreamResponse setTextStream(SetTextStream req) {
    SetTextStreamResponse resp = new SetTextStreamResponse();
    byte[] text = req.getStream() == null ? new byte[0] : req.getStream().getBytes(StandardCharsets.UTF_8);
    resp.setSetTextStreamResult(run(req.getTicket(), () -> store(req.getId(), req.getAttributeName(), req.getFileName(), text, "text/plain")));
    return resp;
  }

  @Override
  public OpenStreamResponse openStream(OpenStream req) {
    OpenStreamResponse resp = new OpenStreamResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      Content c = content(req.getId(), req.getAttributeName());
      if (c == null) {
        throw new Fail("STREAM_NOT_FOUND", req.getId() + "/" + req.getAttributeName());
      }
      resp.setOpenStreamResult(stream(c.bytes(), c.fileName(), c.mimeType()));
    }));
    return resp;
  }

  @Override
  public OpenTextStreamResponse openTextStream(OpenTextStream req) {
    OpenTextStreamResponse resp = new OpenTextStreamResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      Content c = content(req.getId(), req.getAttributeName());
      TextStreamType t = new TextStreamType();
      if (c != null) {
        t.setValue(new String(c.bytes(), StandardCharsets.UTF_8));
        t.setFileName(c.fileName());
      }
      resp.setOpenTextStreamResult(t);
    }));
    return resp;
  }

  @Override
  public GetStreamMetaDataResponse getStreamMetaData(GetStreamMetaData req) {
    GetStreamMetaDataResponse resp = new GetStreamMetaDataResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      Content c = content(req.getId(), req.getAttributeName());
      StreamMetaDataType m = new StreamMetaDataType();
      m.setFileSize(c == null ? 0L : c.bytes().length);
      if (c != null) {
        m.setFileName(c.fileName());
        m.setMimeType(c.mimeType());
        try {
          m.setMd5Hash(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(c.bytes()))));
        } catch (NoSuchAlgorithmException ex) {
          throw new IllegalStateException(ex);
        }
      }
      resp.setGetStreamMetaDataResult(m);
    }));
    return resp;
  }

  @Override
  public GetThumbnailResponse getThumbnail(GetThumbnail req) {
    GetThumbnailResponse resp = new GetThumbnailResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      Content c = content(req.getId(), req.getAttributeName());
      try {
        BufferedImage image = c == null ? null : ImageIO.read(new ByteArrayInputStream(c.bytes()));
        if (image == null) {
          throw new Fail("STREAM_NOT_FOUND", req.getId() + "/" + req.getAttributeName() + " (no image)");
        }
        int maxWidth = req.getMaxWidth() != null ? req.getMaxWidth() : THUMBNAIL_SIZE;
        int maxHeight = req.getMaxHeigth() != null ? req.getMaxHeigth() : THUMBNAIL_SIZE;
        double scale = Math.min(1, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        thumbnail.createGraphics().drawImage(image.getScaledInstance(width, height, BufferedImage.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "png", out);
        resp.setGetThumbnailResult(stream(out.toByteArray(), "thumbnail.png", "image/png"));
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }));
    return resp;
  }

  @Override
  public AddDocumentResponse addDocument(AddDocument req) {
    AddDocumentResponse resp = new AddDocumentResponse();
    byte[] content = bytes(req.getDoc());
    resp.setAddDocumentResult(call(req.getTicket(), () -> {
      writable();
      DocumentPropertiesType p = req.getDocumentProperties();
      RecordApiType in = new RecordApiType();
      in.setClassname(data.documentClass);
      in.setParentId(rec(req.getParentId()).getId());
      in.setAttributes(new ArrayOfAttributeApiType());
      AttributeApiType title = new AttributeApiType();
      title.setName(data.documentTitle);
      title.setValue(p.getName());
      in.getAttributes().getAttributeApi().add(title);
      RecordApiMetaInfoType r = records.get(save(in, new HashMap<>()));
      r.setCreationTimeStamp(p.getCreationTS() != null ? p.getCreationTS() : r.getCreationTimeStamp());
      r.setCreationUser(p.getCreator() != null ? p.getCreator() : r.getCreationUser());
      store(r.getId(), data.documentContent, p.getName(), content, null);
      return status(1, r.getId(), null);
    }));
    return resp;
  }

  // --- users and groups

  private UserDefType user(String name, Long id) {
    return find(data.users, u -> u.getLoginname().equals(name) || u.getId().equals(id), "USER_NOT_FOUND", name != null ? name : id);
  }

  private GroupType group(String name, Long id) {
    return find(data.groups, g -> g.getName().equals(name) || g.getId().equals(id), "GROUP_NOT_FOUND", name != null ? name : id);
  }

  @Override
  public GetUserNamesResponse getUserNames(GetUserNames req) {
    GetUserNamesResponse resp = new GetUserNamesResponse();
    resp.setStatus(run(req.getTicket(), () -> data.users.forEach(u -> resp.getGetUserNamesResult()
        .add(u.getLoginname() + "::" + u.getFirstName() + " " + u.getLastName()))));
    return resp;
  }

  @Override
  public GetUsersResponse getUsers(GetUsers req) {
    GetUsersResponse resp = new GetUsersResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      resp.setGetUsersResult(new ArrayOfUserDefType());
      resp.getGetUsersResult().getUserDef().addAll(data.users);
    }));
    return resp;
  }

  @Override
  public GetUserResponse getUser(GetUser req) {
    GetUserResponse resp = new GetUserResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGetUserResult(user(req.getUsername(), req.getUserId()))));
    return resp;
  }

  @Override
  public NewUserResponse newUser(NewUser req) {
    NewUserResponse resp = new NewUserResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      UserDefType u = new UserDefType();
      u.setId(0L);
      u.setLoginname(req.getUsername());
      u.setPassword(req.getPassword());
      resp.setNewUserResult(u);
    }));
    return resp;
  }

  @Override
  public SetUserResponse setUser(SetUser req) {
    SetUserResponse resp = new SetUserResponse();
    resp.setSetUserResult(call(req.getTicket(), () -> {
      writable();
      UserDefType u = req.getUserDef();
      UserDefType old = u.getId() == null || u.getId() <= 0 ? null : user(null, u.getId());
      if (data.users.stream().anyMatch(x -> x != old && x.getLoginname().equals(u.getLoginname()))) {
        throw new Fail("USER_EXISTS", u.getLoginname());
      }
      if (old == null) {
        u.setId(nextId++);
        data.users.add(u);
      } else {
        data.users.set(data.users.indexOf(old), u);
      }
      if (u.getPassword() != null) {
        passwords.put(u.getId(), u.getPassword());
        u.setPassword(null);
      }
      return status(1, u.getId(), null);
    }));
    return resp;
  }

  @Override
  public GetGroupNamesResponse getGroupNames(GetGroupNames req) {
    GetGroupNamesResponse resp = new GetGroupNamesResponse();
    resp.setStatus(run(req.getTicket(), () -> data.groups.forEach(g -> resp.getGetGroupNamesResult().add(g.getName()))));
    return resp;
  }

  @Override
  public GetGroupsResponse getGroups(GetGroups req) {
    GetGroupsResponse resp = new GetGroupsResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      resp.setGetGroupsResult(new ArrayOfGroupType());
      resp.getGetGroupsResult().getGroup().addAll(data.groups);
    }));
    return resp;
  }

  @Override
  public GetGroupResponse getGroup(GetGroup req) {
    GetGroupResponse resp = new GetGroupResponse();
    resp.setStatus(run(req.getTicket(), () -> resp.setGetGroupResult(group(req.getGroupName(), req.getGroupId()))));
    return resp;
  }

  @Override
  public NewGroupResponse newGroup(NewGroup req) {
    NewGroupResponse resp = new NewGroupResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      GroupType g = new GroupType();
      g.setId(0L);
      g.setName(req.getGroupName());
      resp.setNewGroupResult(g);
    }));
    return resp;
  }

  @Override
  public SetGroupResponse setGroup(SetGroup req) {
    SetGroupResponse resp = new SetGroupResponse();
    resp.setSetGroupResult(call(req.getTicket(), () -> {
      writable();
      GroupType g = req.getGroup();
      GroupType old = g.getId() == null || g.getId() <= 0 ? null : group(null, g.getId());
      if (data.groups.stream().anyMatch(x -> x != old && x.getName().equals(g.getName()))) {
        throw new Fail(old == null ? "GROUP_EXISTS" : "GROUP_RENAME_EXISTS", g.getName());
      }
      if (old == null) {
        g.setId(nextId++);
        data.groups.add(g);
      } else {
        data.groups.set(data.groups.indexOf(old), g);
      }
      return status(1, g.getId(), null);
    }));
    return resp;
  }

  // --- reports

  @Override
  public GetReportingTemplatesResponse getReportingTemplates(GetReportingTemplates req) {
    GetReportingTemplatesResponse resp = new GetReportingTemplatesResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      resp.setGetReportingTemplatesResult(new ArrayOfReportWeaverTemplateType());
      resp.getGetReportingTemplatesResult().getReportWeaverTemplate().addAll(data.reports);
    }));
    return resp;
  }

  @Override
  public RunReportPdfResponse runReportPdf(RunReportPdf req) {
    RunReportPdfResponse resp = new RunReportPdfResponse();
    resp.setStatus(run(req.getTicket(), () -> {
      ReportWeaverTemplateType t = find(data.reports, x -> x.getRwId() == req.getReportId(), "REPORT_NOT_FOUND", req.getReportId());
      String language = req.getLang() == null ? "" : Locale.forLanguageTag(req.getLang()).getLanguage();
      String name = t.getTranslatedNames().getString().stream()
          .filter(n -> Locale.forLanguageTag(n.getTranslatedNamesKey()).getLanguage().equals(language))
          .map(PairOftranslatedNamesKeyStringType::getValue).findFirst().orElse(t.getName());
      String params = req.getParams() == null ? "" : req.getParams().getKeyValuePair().stream()
          .map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(", "));
      resp.setRunReportPdfResult(stream(pdf("Report " + name + " (" + params + ")"), t.getName() + ".pdf", "application/pdf"));
    }));
    return resp;
  }

  /** A minimal PDF 1.4: one page with one line of text (Latin-1). */
  static byte[] pdf(String line) {
    String content = "BT /F1 14 Tf 72 770 Td (" + line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
    String[] objects = {
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int xrefStart = pdf.length();
    pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
