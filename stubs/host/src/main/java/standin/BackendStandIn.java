/*
 * Answers exchange-data calls in memory: exchangeData looks up the function key, reads the request
 * into the registered class, runs its handler and writes the answer back under the same key.
 * Stored documents, their contents and the async items live only in this object's maps, so they
 * vanish with the instance. Document handles count up from 1000 and message ids from 1. Every
 * handler but HasRightOn ignores the session token, so no other call checks rights.
 */
package standin;

import com.aldetra.pms.commons.TypeHelp;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlCryptUtil;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;
import de.marketmaker.pmweb.exda.AsyncGetDocumentListRequest;
import de.marketmaker.pmweb.exda.AsyncGetDocumentListResponse;
import de.marketmaker.pmweb.exda.AsyncListItem;
import de.marketmaker.pmweb.exda.AsyncLoadDocumentResponse;
import de.marketmaker.pmweb.exda.AsyncState;
import de.marketmaker.pmweb.exda.AuthConfig;
import de.marketmaker.pmweb.exda.DMSHandleRequest;
import de.marketmaker.pmweb.exda.DMSHelpGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnDataItem;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnRequest;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnResponse;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnResponseItem;
import de.marketmaker.pmweb.exda.DMSHelpObjectRefObject;
import de.marketmaker.pmweb.exda.DMSHelpStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentRequest;
import de.marketmaker.pmweb.exda.DeleteRequest;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.EncryptPdfRequest;
import de.marketmaker.pmweb.exda.EncryptPdfResponse;
import de.marketmaker.pmweb.exda.EvalLayoutReportResponse;
import de.marketmaker.pmweb.exda.EvalLayoutResponse;
import de.marketmaker.pmweb.exda.GetMessagesRequest;
import de.marketmaker.pmweb.exda.GetMessagesResponse;
import de.marketmaker.pmweb.exda.GetStateResponse;
import de.marketmaker.pmweb.exda.Handle;
import de.marketmaker.pmweb.exda.HandleRequest;
import de.marketmaker.pmweb.exda.LayoutGlobalMetaDataResponse;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.PersonInitData;
import de.marketmaker.pmweb.exda.PostboxHelpGetPersonsRequest;
import de.marketmaker.pmweb.exda.PostboxHelpGetPersonsResponse;
import de.marketmaker.pmweb.exda.PostboxHelpGetUUIDListRequest;
import de.marketmaker.pmweb.exda.PostboxHelpGetUUIDListResponse;
import de.marketmaker.pmweb.exda.PostboxHelpPersonsLinkedToOwner;
import de.marketmaker.pmweb.exda.PostboxMessage;
import de.marketmaker.pmweb.exda.PostboxResponseStatus;
import de.marketmaker.pmweb.exda.QueryResponseState;
import de.marketmaker.pmweb.exda.SaveMessagesRequest;
import de.marketmaker.pmweb.exda.SaveMessagesResponse;
import de.marketmaker.pmweb.exda.ServiceConfig;
import de.marketmaker.pmweb.exda.ServiceConfigResponse;
import de.marketmaker.pmweb.exda.ServiceUrl;
import de.marketmaker.pmweb.exda.ServicesUrlName;
import de.marketmaker.pmweb.exda.ShellMMType;
import de.marketmaker.pmweb.exda.TmpFileMetaData;
import de.marketmaker.pmweb.exda.UMRightBody;
import de.marketmaker.pmweb.exda.UpdateAccountUUIDResult;
import de.marketmaker.pmweb.exda.UpdatePersonAccountUUIDRequest;
import de.marketmaker.pmweb.exda.UpdatePersonAccountUUIDResponse;
import de.marketmaker.pmweb.exda.VoidRequest;
import de.marketmaker.pmweb.exda.VoidResponse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the host program's backend: answers, in memory, the exchange-data keys the plug-in
 * and PmDmsAdapterRefImpl call, seeded from {@link BackendData}. Any other key is refused.
 */
public class BackendStandIn implements PmxmlExchangeData {

  /** The key text the plug-in's CallContext decrypts settings with. */
  static final String SETTING_KEY = "<setting-key>";

  private interface Function<Q> {
    Object answer(String sessionToken, Q request) throws PmxmlException;
  }

  private static final class Registered<Q> {
    final Class<Q> requestClass;
    final Function<Q> function;

    Registered(Class<Q> requestClass, Function<Q> function) {
      this.requestClass = requestClass;
      this.function = function;
    }
  }

  private final PmJaxbHandler jaxb = new PmJaxbHandler();
  private final Map<String, Registered<?>> functions = new HashMap<>();
  private final BackendData data;
  private final String restUrl;
  private final Map<String, DocumentMetadata> documents = new LinkedHashMap<>();
  private final Map<String, byte[]> contents = new HashMap<>();
  private final Map<String, BackendData.AsyncItem> asyncItems = new LinkedHashMap<>();
  private long nextHandle = 1000;
  private long nextMessageId = 1;

  public BackendStandIn(BackendData data, String restUrl) {
    this.data = data;
    this.restUrl = restUrl;
    data.asyncItems.forEach(item -> asyncItems.put(item.handle, item));
    on("DMSHelp_HasRightOn", DMSHelpHasRightOnRequest.class, this::hasRightOn);
    on("DMSRefImpl_GetDocument", DMSHandleRequest.class, (s, r) -> getDocument(r));
    on("DMSRefImpl_SearchDocuments", DMSSearchDocumentsRequest.class, (s, r) -> searchDocuments(r));
    on("DMSRefImpl_SetDocumentMetadata", DMSSetDocumentMetadataRequest.class, (s, r) -> setDocumentMetadata(r));
    on("DMSRefImpl_StoreDocument", DMSStoreDocumentRequest.class, (s, r) -> storeDocument(r));
    on("DMSRefImpl_DeleteDocument", DMSHandleRequest.class, (s, r) -> deleteDocument(r));
    on("PostboxHelp_EncryptPdfForPerson", EncryptPdfRequest.class, (s, r) -> encryptPdf(r));
    on("PostboxHelp_GetPostboxUUIDList", PostboxHelpGetUUIDListRequest.class, (s, r) -> getUuidList(r));
    on("PostboxHelp_GetPersons", PostboxHelpGetPersonsRequest.class, (s, r) -> getPersons(r));
    on("PostboxHelp_GetMessages", GetMessagesRequest.class, (s, r) -> getMessages(r));
    on("PostboxHelp_SaveMessages", SaveMessagesRequest.class, (s, r) -> saveMessages(r));
    on("EvalLayout_GetGlobalMetadata", VoidRequest.class, (s, r) -> getGlobalMetadata());
    on("Async_GetState", HandleRequest.class, (s, r) -> getState(r));
    on("Async_GetResponse_EvalLayout_Evaluate", HandleRequest.class, (s, r) -> getEvalLayoutResponse(r));
    on("Async_GetDocumentList", AsyncGetDocumentListRequest.class, (s, r) -> getAsyncDocumentList(r));
    on("Async_LoadDocument", HandleRequest.class, (s, r) -> loadAsyncDocument(r));
    on("Async_Delete", DeleteRequest.class, (s, r) -> deleteAsync(r));
    on("GetServiceConfig", VoidRequest.class, (s, r) -> getServiceConfig());
    on("UpdatePersonAccountUUID", UpdatePersonAccountUUIDRequest.class, (s, r) -> updateAccountUuid(r));
  }

  private <Q> void on(String key, Class<Q> requestClass, Function<Q> function) {
    functions.put(key, new Registered<>(requestClass, function));
  }

  @Override
  public synchronized PmxmlExchangeDataResponse exchangeData(PmxmlExchangeDataRequest request) throws PmxmlException {
    Registered<?> registered = functions.get(request.getFunctionKey());
    if (registered == null) {
      throw new PmxmlException("Unknown function key: " + request.getFunctionKey());
    }
    return jaxb.out(answer(registered, request), request.getFunctionKey());
  }

  private <Q> Object answer(Registered<Q> registered, PmxmlExchangeDataRequest request) throws PmxmlException {
    Q innerRequest = jaxb.in(registered.requestClass, request, request.getFunctionKey());
    return registered.function.answer(request.getSessionToken(), innerRequest);
  }

  private DMSHelpHasRightOnResponse hasRightOn(String sessionToken, DMSHelpHasRightOnRequest request) {
    DMSHelpHasRightOnResponse response = new DMSHelpHasRightOnResponse();
    for (DMSHelpHasRightOnDataItem item : request.getItems()) {
      DMSHelpHasRightOnResponseItem answer = new DMSHelpHasRightOnResponseItem();
      answer.setOk(hasRight(sessionToken, request.getRight(), item.getTyp(), item.getExternalId()));
      response.getItems().add(answer);
    }
    return response;
  }

  /**
   * A right holds only when the seed data lists it for this exact token, type and id; an unknown
   * token gives false for every item.
   */
  private boolean hasRight(String sessionToken, UMRightBody right, ShellMMType type, String id) {
    return data.rights.getOrDefault(sessionToken, List.of()).stream()
        .anyMatch(r -> r.type == type && r.id.equals(id) && r.rights.contains(right));
  }

  private DocumentMetadata document(String handle) throws PmxmlException {
    DocumentMetadata document = documents.get(handle);
    if (document == null) {
      throw new PmxmlException("Unknown document: " + handle);
    }
    return document;
  }

  private DMSHelpGetDocumentResponse getDocument(DMSHandleRequest request) throws PmxmlException {
    DMSHelpGetDocumentResponse response = new DMSHelpGetDocumentResponse();
    response.setFileType(document(request.getHandle()).getFileType());
    response.setData(contents.get(request.getHandle()));
    return response;
  }

  private DMSSearchDocumentsResponse searchDocuments(DMSSearchDocumentsRequest request) {
    Map<String, DocumentMetadata> found = new LinkedHashMap<>();
    for (MetadataQuery query : request.getQueries()) {
      documents.values().stream().filter(d -> matches(query, d)).forEach(d -> found.put(d.getDocumentHandle(), d));
    }
    DMSSearchDocumentsResponse response = new DMSSearchDocumentsResponse();
    response.getMetaData().addAll(found.values());
    return response;
  }

  /**
   * Only handle, external message id with router, IDs, name and comment are compared; any other
   * query field is ignored, and a query with all of these empty matches every document.
   */
  private static boolean matches(MetadataQuery query, DocumentMetadata document) {
    if (!isEmpty(query.getDocumentHandle()) && !query.getDocumentHandle().equals(document.getDocumentHandle())) {
      return false;
    }
    if (!isEmpty(query.getExternalMessageId()) && document.getPostboxMessageList().stream()
        .noneMatch(m -> query.getExternalMessageId().equalsIgnoreCase(m.getExternalMessageId())
            && (isEmpty(query.getRouterId()) || query.getRouterId().equals(m.getExternalBrokerId())))) {
      return false;
    }
    if (!query.getIDs().isEmpty() && query.getIDs().stream().noneMatch(id -> id.getValue().equals(document.getID()))) {
      return false;
    }
    return wildcardMatches(query.getDocumentName(), document.getDocumentName())
        && wildcardMatches(query.getComment(), document.getComment());
  }

  /** "*" stands for any text; no pattern matches everything. */
  private static boolean wildcardMatches(String pattern, String value) {
    if (isEmpty(pattern)) {
      return true;
    }
    // For example "Rep*2026" becomes the quoted parts "Rep" and "2026" joined by ".*". That
    // matches "report 2026" but not "report 2026.pdf", since the whole value must match.
    String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value == null ? "" : value).matches();
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  private VoidResponse setDocumentMetadata(DMSSetDocumentMetadataRequest request) throws PmxmlException {
    DocumentMetadata old = document(request.getMetaData().getDocumentHandle());
    DocumentMetadata changed = request.getMetaData();
    changed.setDateCreated(old.getDateCreated());
    changed.getPostboxMessageList().clear();
    changed.getPostboxMessageList().addAll(old.getPostboxMessageList());
    changed.getPostboxUUIDList().clear();
    changed.getPostboxUUIDList().addAll(old.getPostboxUUIDList());
    documents.put(old.getDocumentHandle(), changed);
    return new VoidResponse();
  }

  private DMSHelpStoreDocumentResponse storeDocument(DMSStoreDocumentRequest request) {
    String handle = String.valueOf(nextHandle++);
    DocumentMetadata metadata = request.getMetaData();
    metadata.setDocumentHandle(handle);
    if (metadata.getDateCreated() == null) {
      metadata.setDateCreated(TypeHelp.createXMLGregorianCalendar(DateTime.now()));
    }
    // Messages sent along with new metadata are dropped, so a document gets messages only through
    // SaveMessages.
    metadata.getPostboxMessageList().clear();
    documents.put(handle, metadata);
    contents.put(handle, request.getData());
    DMSHelpStoreDocumentResponse response = new DMSHelpStoreDocumentResponse();
    response.setHandle(handle);
    // The CC error comes from no real copy attempt: it is set from the seed flag, and only when
    // the request allows the copy DMS.
    response.setCCError(request.isAllowCcDms() && !data.ccDmsAvailable);
    return response;
  }

  private VoidResponse deleteDocument(DMSHandleRequest request) throws PmxmlException {
    document(request.getHandle());
    documents.remove(request.getHandle());
    contents.remove(request.getHandle());
    return new VoidResponse();
  }

  private PersonInitData person(BigInteger id) {
    return data.persons.stream().map(p -> p.person).filter(p -> p.getId().equals(id)).findFirst().orElse(null);
  }

  /** No real PDF encryption: a visible, reversible wrapping of the bytes; empty for an unknown person. */
  private EncryptPdfResponse encryptPdf(EncryptPdfRequest request) {
    EncryptPdfResponse response = new EncryptPdfResponse();
    response.setData(new byte[0]);
    if (person(request.getPersonId()) != null && request.getData() != null && request.getData().length > 0) {
      String wrapped = "ENCRYPTED FOR PERSON " + request.getPersonId() + "\n"
          + Base64.getEncoder().encodeToString(request.getData());
      response.setData(wrapped.getBytes(StandardCharsets.US_ASCII));
    }
    return response;
  }

  private PostboxHelpGetUUIDListResponse getUuidList(PostboxHelpGetUUIDListRequest request) throws PmxmlException {
    PostboxHelpGetUUIDListResponse response = new PostboxHelpGetUUIDListResponse();
    response.getUUIDList().addAll(document(request.getDocumentHandle()).getPostboxUUIDList());
    return response;
  }

  private PostboxHelpGetPersonsResponse getPersons(PostboxHelpGetPersonsRequest request) {
    PostboxHelpGetPersonsResponse response = new PostboxHelpGetPersonsResponse();
    for (DMSHelpObjectRefObject owner : request.getDMSHelpObjectRefObjectItems()) {
      PostboxHelpPersonsLinkedToOwner linked = new PostboxHelpPersonsLinkedToOwner();
      data.persons.stream().filter(p -> p.owners.contains(owner.getTyp() + ":" + owner.getExternalId()))
          .forEach(p -> linked.getPersonInitDataItems().add(p.person));
      linked.setPostboxReturnStatus(linked.getPersonInitDataItems().isEmpty()
          ? PostboxResponseStatus.PRS_PERSON_ERR_NO_PERSONS_LINKED : PostboxResponseStatus.PRS_OK);
      response.getPersonsLinkedToOwner().add(linked);
    }
    return response;
  }

  private GetMessagesResponse getMessages(GetMessagesRequest request) throws PmxmlException {
    GetMessagesResponse response = new GetMessagesResponse();
    response.getMessages().addAll(document(request.getDocumentHandle()).getPostboxMessageList());
    return response;
  }

  /**
   * New messages get an id; a message with an id replaces the stored one. Read times not yet
   * known are stored as the epoch.
   */
  private SaveMessagesResponse saveMessages(SaveMessagesRequest request) {
    SaveMessagesResponse response = new SaveMessagesResponse();
    response.setSuccess(true);
    for (PostboxMessage message : request.getMessages()) {
      DocumentMetadata document = documents.get(String.valueOf(message.getDocumentHandle()));
      if (document == null) {
        response.setSuccess(false);
        continue;
      }
      if (message.getReadTime() == null) {
        message.setReadTime(TypeHelp.createXMLGregorianCalendar(new DateTime(0, DateTimeZone.UTC)));
      }
      if (message.getLastReadUpdate() == null) {
        message.setLastReadUpdate(TypeHelp.createXMLGregorianCalendar(new DateTime(0, DateTimeZone.UTC)));
      }
      if (message.getId() == null) {
        message.setId(BigInteger.valueOf(nextMessageId++));
      }
      // Removing by id first keeps one message per id; a replaced message moves to the end of the
      // list.
      document.getPostboxMessageList().removeIf(m -> m.getId().equals(message.getId()));
      document.getPostboxMessageList().add(message);
    }
    return response;
  }

  private LayoutGlobalMetaDataResponse getGlobalMetadata() {
    LayoutGlobalMetaDataResponse response = new LayoutGlobalMetaDataResponse();
    response.getDocumentTypes().addAll(data.documentTypes);
    return response;
  }

  private BackendData.AsyncItem asyncItem(String handle) throws PmxmlException {
    BackendData.AsyncItem item = asyncItems.get(handle);
    if (item == null) {
      throw new PmxmlException("Unknown async handle: " + handle);
    }
    return item;
  }

  private static boolean isCompleted(BackendData.AsyncItem item) {
    return item.state == AsyncState.AS_COMPLETED || item.state == AsyncState.AS_COMPLETED_WITH_NOTES;
  }

  private GetStateResponse getState(HandleRequest request) throws PmxmlException {
    GetStateResponse response = new GetStateResponse();
    response.setState(asyncItem(request.getHandle()).state);
    return response;
  }

  /** A finished report for a completed item; an error answer for any other handle. */
  private EvalLayoutResponse getEvalLayoutResponse(HandleRequest request) {
    BackendData.AsyncItem item = asyncItems.get(request.getHandle());
    if (item == null || !isCompleted(item)) {
      EvalLayoutResponse response = new EvalLayoutResponse();
      response.setQueryResponseState(QueryResponseState.QRS_ERROR);
      return response;
    }
    EvalLayoutReportResponse response = new EvalLayoutReportResponse();
    response.setQueryResponseState(item.queryResponseState);
    response.setLayoutName(item.layoutName);
    response.setContent(item.content.getBytes(StandardCharsets.UTF_8));
    return response;
  }

  private AsyncGetDocumentListResponse getAsyncDocumentList(AsyncGetDocumentListRequest request) {
    List<String> handles = request.getHandles().stream().map(Handle::getHandle).collect(Collectors.toList());
    AsyncGetDocumentListResponse response = new AsyncGetDocumentListResponse();
    for (BackendData.AsyncItem item : asyncItems.values()) {
      if (isCompleted(item) && (request.getOrigin() == null || request.getOrigin() == item.origin)
          && (isEmpty(request.getActivityInstanceGuid()) || request.getActivityInstanceGuid().equals(item.activityInstanceGuid))
          && (handles.isEmpty() || handles.contains(item.handle))) {
        DocumentMetadata metadata = new DocumentMetadata();
        metadata.setDocumentName(item.documentName);
        metadata.setDocumentType(item.documentType);
        metadata.setFileType(item.fileType);
        metadata.setLayoutName(item.layoutName);
        metadata.setOrigin(item.origin);
        // The creation date is the time of the call, not a value kept with the item.
        metadata.setDateCreated(TypeHelp.createXMLGregorianCalendar(DateTime.now()));
        TmpFileMetaData tmp = new TmpFileMetaData();
        tmp.setHandle(item.handle);
        AsyncListItem listItem = new AsyncListItem();
        listItem.setDocMetaData(metadata);
        listItem.setTmpMetaData(tmp);
        response.getItems().add(listItem);
      }
    }
    return response;
  }

  private AsyncLoadDocumentResponse loadAsyncDocument(HandleRequest request) throws PmxmlException {
    AsyncLoadDocumentResponse response = new AsyncLoadDocumentResponse();
    response.setContent(asyncItem(request.getHandle()).content.getBytes(StandardCharsets.UTF_8));
    return response;
  }

  private VoidResponse deleteAsync(DeleteRequest request) {
    // Unknown handles are skipped without an error, unlike the lookups through asyncItem.
    request.getHandles().forEach(h -> asyncItems.remove(h.getHandle()));
    return new VoidResponse();
  }

  /**
   * The configuration as the host stores it: the password encrypted with the setting key and
   * base64 encoded, the URLs pointing at the REST stand-in. AuthOk only with auth settings and
   * both service URLs.
   */
  private ServiceConfigResponse getServiceConfig() throws PmxmlException {
    ServiceConfig config = new ServiceConfig();
    config.setLanguage(data.language);
    data.serviceUrls.forEach((name, url) -> {
      ServiceUrl serviceUrl = new ServiceUrl();
      serviceUrl.setName(name);
      serviceUrl.setUrl(url.replace("{rest}", restUrl));
      config.getServiceUrls().add(serviceUrl);
    });
    AuthConfig auth = data.auth;
    if (auth != null) {
      AuthConfig stored = new AuthConfig();
      stored.setMode(auth.getMode());
      stored.setAccessTokenUri(auth.getAccessTokenUri() == null ? null : auth.getAccessTokenUri().replace("{rest}", restUrl));
      stored.setRealm(auth.getRealm());
      stored.setClientId(auth.getClientId());
      stored.setClientSecret(auth.getClientSecret());
      stored.setUserName(auth.getUserName());
      stored.setPassword(encryptSetting(auth.getPassword()));
      stored.setOfflineToken(auth.getOfflineToken());
      stored.setCertificate(auth.getCertificate());
      config.setAuth(stored);
    }
    ServiceConfigResponse response = new ServiceConfigResponse();
    response.setServiceConfig(config);
    response.setAuthOk(auth != null && auth.getMode() != null
        && data.serviceUrls.keySet().containsAll(Arrays.asList(ServicesUrlName.values())));
    return response;
  }

  static String encryptSetting(String value) throws PmxmlException {
    if (isEmpty(value)) {
      return value;
    }
    try {
      return Base64.getEncoder().encodeToString(PmxmlCryptUtil.encrypt(SETTING_KEY, value));
    } catch (GeneralSecurityException e) {
      throw new PmxmlException(e.getMessage());
    }
  }

  private UpdatePersonAccountUUIDResponse updateAccountUuid(UpdatePersonAccountUUIDRequest request) {
    UpdatePersonAccountUUIDResponse response = new UpdatePersonAccountUUIDResponse();
    PersonInitData person = person(request.getPersonId());
    if (person == null) {
      response.setErrorCode(UpdateAccountUUIDResult.UAR_PERSONID_NOTFOUND);
    } else if (!isEmpty(person.getAccountUUID()) && !person.getAccountUUID().equals(request.getUUID())) {
      response.setErrorCode(UpdateAccountUUIDResult.UAR_UUID_ALREADYEXISTS);
    } else {
      person.setAccountUUID(request.getUUID());
      response.setErrorCode(UpdateAccountUUIDResult.UAR_NO_ERROR);
    }
    return response;
  }
}
