package com.aldetra.pms;

import static com.aldetra.pms.commons.TypeHelp.xmlCalendarToDateTime;
import static de.marketmaker.pmweb.exda.AsyncState.AS_COMPLETED;
import static de.marketmaker.pmweb.exda.AsyncState.AS_COMPLETED_WITH_NOTES;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_OK;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_PDF_ENCRYPTION_FAILED;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_PERSON_ERR_NO_PERSONS_LINKED;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_PERSON_ERR_NO_POSTBOX_DOCUMENT_UPDATE_ALLOWED;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_UPLOAD_TO_SERVER_FAILED;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_UUID_ALREADY_SET;
import static de.marketmaker.pmweb.exda.UMRightBody.UMRB_READ_DOCUMENTS;
import static de.marketmaker.pmweb.exda.UMRightBody.UMRB_UPLOAD_DOCUMENTS_IN_POSTBOX;
import static de.marketmaker.pmweb.exda.UMRightBody.UMRB_WRITE_DOCUMENTS;
import static java.util.stream.Collectors.toMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.aldetra.pms.common.SessionContextImpl;
import com.aldetra.pms.commons.TypeHelp;
import com.aldetra.pms.dms.PmDmsAdapter;
import com.aldetra.pms.dms.PmRightsFilter;
import com.aldetra.pms.docarchive.DocArchiveClient;
import com.aldetra.pms.docarchive.UploadResult;
import com.aldetra.pms.docarchive.stubs.DocArchiveStub;
import com.aldetra.pms.exchangedata.ExDaEcho;
import com.aldetra.pms.exchangedata.ExDaFunctionContainer;
import com.aldetra.pms.exchangedata.ExDaFunctionHandler;
import com.aldetra.pms.http.ProxyConfig;
import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RestInitException;
import com.aldetra.pms.rest.RestTemplateFactory;
import com.aldetra.pms.rest.SessionContext;
import com.aldetra.pms.rest.SessionContextHandler;
import com.aldetra.pms.secadmin.SecAdminClient;
import com.aldetra.pms.secadmin.stubs.SecurityAdminStub;
import com.aldetra.pms.util.DocumentOnRouter;
import com.aldetra.pms.util.DocumentUtils;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;
import de.marketmaker.pmweb.exda.AsyncGetDocumentListRequest;
import de.marketmaker.pmweb.exda.AsyncGetDocumentListResponse;
import de.marketmaker.pmweb.exda.AsyncListItem;
import de.marketmaker.pmweb.exda.AsyncLoadDocumentResponse;
import de.marketmaker.pmweb.exda.DMSGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHandleRequest;
import de.marketmaker.pmweb.exda.DMSHelpGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHelpObjectRefObject;
import de.marketmaker.pmweb.exda.DMSHelpStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncActivityRequest;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncRequest;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncResponse;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncSingleRequest;
import de.marketmaker.pmweb.exda.DMSRightsResponse;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DeleteRequest;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.DocumentOrigin;
import de.marketmaker.pmweb.exda.EchoDataRequest;
import de.marketmaker.pmweb.exda.EchoDataResponse;
import de.marketmaker.pmweb.exda.EncryptPdfRequest;
import de.marketmaker.pmweb.exda.EncryptPdfResponse;
import de.marketmaker.pmweb.exda.EvalLayoutReportResponse;
import de.marketmaker.pmweb.exda.EvalLayoutResponse;
import de.marketmaker.pmweb.exda.GetMessagesRequest;
import de.marketmaker.pmweb.exda.GetMessagesResponse;
import de.marketmaker.pmweb.exda.GetStateResponse;
import de.marketmaker.pmweb.exda.Handle;
import de.marketmaker.pmweb.exda.HandleRequest;
import de.marketmaker.pmweb.exda.LayoutDocumentType;
import de.marketmaker.pmweb.exda.LayoutGlobalMetaDataResponse;
import de.marketmaker.pmweb.exda.MMString;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.PersonInitData;
import de.marketmaker.pmweb.exda.PostboxHelpGetPersonsRequest;
import de.marketmaker.pmweb.exda.PostboxHelpGetPersonsResponse;
import de.marketmaker.pmweb.exda.PostboxHelpGetUUIDListRequest;
import de.marketmaker.pmweb.exda.PostboxHelpGetUUIDListResponse;
import de.marketmaker.pmweb.exda.PostboxHelpPersonsLinkedToOwner;
import de.marketmaker.pmweb.exda.PostboxHelpSetUUIDListRequest;
import de.marketmaker.pmweb.exda.PostboxHelpSetUUIDListResponse;
import de.marketmaker.pmweb.exda.PostboxMessage;
import de.marketmaker.pmweb.exda.PostboxReencryptionResponseObject;
import de.marketmaker.pmweb.exda.PostboxResponseStatus;
import de.marketmaker.pmweb.exda.PostboxSyncPersonRequest;
import de.marketmaker.pmweb.exda.PostboxSyncPersonResponse;
import de.marketmaker.pmweb.exda.PostboxUploadResponse;
import de.marketmaker.pmweb.exda.QueryResponseState;
import de.marketmaker.pmweb.exda.RegisterUserRequest;
import de.marketmaker.pmweb.exda.RegisterUserResponse;
import de.marketmaker.pmweb.exda.SaveMessagesRequest;
import de.marketmaker.pmweb.exda.SaveMessagesResponse;
import de.marketmaker.pmweb.exda.ServiceConfigResponse;
import de.marketmaker.pmweb.exda.ShellMMType;
import de.marketmaker.pmweb.exda.TmpFileMetaData;
import de.marketmaker.pmweb.exda.UMRightBody;
import de.marketmaker.pmweb.exda.UpdateAccountUUIDResult;
import de.marketmaker.pmweb.exda.UpdatePersonAccountUUIDRequest;
import de.marketmaker.pmweb.exda.UpdatePersonAccountUUIDResponse;
import de.marketmaker.pmweb.exda.VoidRequest;
import de.marketmaker.pmweb.exda.VoidResponse;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;
import dev.infrontfinance.ms.docarchive.client.DocumentIdRel;
import dev.infrontfinance.ms.docarchive.client.DocumentMeta;
import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;
import dev.infrontfinance.ms.docarchive.client.DocumentsResponse;
import dev.infrontfinance.ms.docarchive.client.GenericDocumentResponse;
import dev.infrontfinance.ms.docarchive.client.ReadStatusItem;
import dev.infrontfinance.ms.docarchive.client.ReadStatusResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.springframework.web.client.RestTemplate;

public class AsyncServerImpl implements PmxmlExchangeData {
  
  // Key under which the REST session context is registered and looked up.
  private final static String SESSION_TOKEN = "SESSION_TOKEN";
  
  public static final String INTERNAL_POSTBOX_ID = "internal";
  
  private static final ReadableDuration UNREAD_UPDATE_TTL = Duration.standardMinutes(15);
  
  private static final ReadableDuration READ_UPDATE_TTL = Duration.standardHours(4);

  private final Log logger = LogFactory.getLog(this.getClass());

  private ExDaFunctionHandler hdlr;

  private ProxyConfig proxyConfig;

  private PmDmsAdapter pmDmsAdapter;
  
  private PmRightsFilter pmRightsFilter;
  private PmxmlExchangeData service;
  private SecAdminClient clientAccount;
  private DocArchiveClient docArchiveClient;

  private SecurityAdminStub stubSecAdminService;
  
  private DocArchiveStub stubDocArchive;

  private PmJaxbHandler jaxbHandler;

  private boolean isRestInitialized;

  private SessionContextHandler mSessionHandler;
  
  private boolean mBypassSSLSecurity;
  
  private String mClientEncryptionKey;

  public AsyncServerImpl() {
    logger.info("instance of AsyncServerImpl constructed");
    clientAccount = new SecAdminClient();
    docArchiveClient = new DocArchiveClient();
    jaxbHandler = new PmJaxbHandler();
    isRestInitialized = false;
    mSessionHandler = new SessionContextHandler();
    // Setting the default value for bypass SSL Security
    mBypassSSLSecurity = false;
    mClientEncryptionKey = "";
    hdlr = new ExDaFunctionHandler();
    initFunctions();
  }
  
  public void setProxyConfig(ProxyConfig proxyConfig) {
    this.proxyConfig = proxyConfig;
  }
  
  private void initFunctions() {
    
    ExDaEcho echo = new ExDaEcho(this.getClass().getName());
    hdlr
        .add(new ExDaFunctionContainer<>("Internal_Echo", EchoDataRequest.class,
            EchoDataResponse.class, (sessionToken,
                request) -> echo.internalEcho(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_GetDocument", DMSHandleRequest.class,
            DMSGetDocumentResponse.class, (sessionToken,
                request) -> getDocument(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_StoreDocument", DMSStoreDocumentRequest.class,
            DMSStoreDocumentResponse.class, (sessionToken,
                request) -> storeDocument(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_SetDocumentMetadata", DMSSetDocumentMetadataRequest.class,
            DMSRightsResponse.class, (sessionToken,
                request) -> setDocumentMetadata(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_SearchDocuments", DMSSearchDocumentsRequest.class,
            DMSSearchDocumentsResponse.class, (sessionToken,
                request) -> searchDocuments(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_DeleteDocument", DMSHandleRequest.class,
            DMSRightsResponse.class, (sessionToken,
                request) -> deleteDocument(sessionToken, request)));
    
    hdlr
        .add(new ExDaFunctionContainer<>("DMS_MoveFromAsync", DMSMoveFromAsyncRequest.class,
            DMSMoveFromAsyncResponse.class, (sessionToken,
                request) -> moveFromAsync(sessionToken, request)));

    hdlr
        .add(new ExDaFunctionContainer<>("Postbox_UploadDocument", DMSSetDocumentMetadataRequest.class,
            PostboxUploadResponse.class, (sessionToken,
                request) -> uploadDocument(sessionToken, request)));

    hdlr
        .add(new ExDaFunctionContainer<>("Postbox_SyncPerson", PostboxSyncPersonRequest.class,
            PostboxSyncPersonResponse.class, (sessionToken,
                request) -> syncPerson(sessionToken, request)));
  }

  /**
   * {@inheritDoc}
   * @throws PmxmlException 
   */
  @Override
  public PmxmlExchangeDataResponse exchangeData(PmxmlExchangeDataRequest request) throws PmxmlException {
    PmxmlExchangeDataResponse response = hdlr.exchangeDataEx(request);
    if (response != null) {
      return response;
    } else {
      return service.exchangeData(request);
    }
  }

  /**
   * Allows to pass a parameter for bypassing the security of SSL connection.
   * Should be set only in case of a test environment and should be false by default.
   * @param bypassSSLSecurity The SSL Security Flag
   */
  public void setBypassSSLSecurity(boolean bypassSSLSecurity) {
    this.mBypassSSLSecurity = bypassSSLSecurity;
  }
  
  public void setClientEncryptionKey(String clientEncryptionKey) {
    this.mClientEncryptionKey = clientEncryptionKey;
  }
  
  /**
   * Set the PmService object to allow the calling of functions from the MM service.
   * @param service The PmService object
   */
  public void setService(PmxmlExchangeData service) {
    this.service = service;
    pmRightsFilter = new PmRightsFilter(service);
  }

  /**
   * This function allows to pass the SecurityAdminStub to the Security Client. 
   * @param stub The stub object for the SecAdmin client.
   */
  public void setStubSecAdmin(SecurityAdminStub stub) {
    logger.info("Setting stub sec-admin: " + stub.getClass().getCanonicalName());
    this.stubSecAdminService = stub;
  }

  public void setStubDocArchive(DocArchiveStub stub) {
    logger.info("Setting stub document-archive: " + stub.getClass().getCanonicalName());
    this.stubDocArchive = stub;
  }

  public void setPmDmsAdapter(PmDmsAdapter pmDmsAdapter) {
    logger.debug("Setting pmDmsAdapter: " + pmDmsAdapter.getClass().getCanonicalName());
    this.pmDmsAdapter = pmDmsAdapter;
  }

  private DMSGetDocumentResponse getDocumentForPostbox(final String sessionToken, final String documentHandle,
                                                       final String routerId, final String messageId) throws PmxmlException {
    DMSHandleRequest handleRequest = new DMSHandleRequest();
    handleRequest.setHandle(documentHandle);
    return getDocument(sessionToken, handleRequest, routerId, messageId);
  }

  private byte[] encryptDocumentForPostbox(final String sessionToken, byte[] doc, BigInteger personId) throws PmxmlException {
    EncryptPdfRequest encryptPdfRequest = new EncryptPdfRequest();
    encryptPdfRequest.setData(doc);
    encryptPdfRequest.setPersonId(personId);
    EncryptPdfResponse encryptPdfResponse = jaxbHandler.call(service, sessionToken,
                                                             "PostboxHelp_EncryptPdfForPerson",
                                                             encryptPdfRequest, EncryptPdfResponse.class);
    return encryptPdfResponse.getData();
  }

  private enum UpdateUuidResult {OK, ERROR_SETTING_UUID}

  private void fetchUuidsForPostbox(final String sessionToken,
                                    DocumentMetadata metadata) throws PmxmlException {
    PostboxHelpGetUUIDListRequest uuidRequest = new PostboxHelpGetUUIDListRequest();
    uuidRequest.setDocumentHandle(metadata.getDocumentHandle());
    PostboxHelpGetUUIDListResponse uuidResponse = jaxbHandler.call(service, sessionToken,
        "PostboxHelp_GetPostboxUUIDList", uuidRequest, PostboxHelpGetUUIDListResponse.class);
    metadata.getPostboxUUIDList().clear();
    metadata.getPostboxUUIDList().addAll(uuidResponse.getUUIDList());
  }

  private UpdateUuidResult updateUuidsForPostbox(final String sessionToken,
                                                 String documentHandle,
                                                 List<MMString> postboxUUIDs) throws PmxmlException {
    PostboxHelpSetUUIDListRequest uuidRequest = new PostboxHelpSetUUIDListRequest();
    uuidRequest.setDocumentHandle(documentHandle);
    List<MMString> uuidRequestUuidList = uuidRequest.getUUIDList();
    uuidRequestUuidList.clear();
    uuidRequestUuidList.addAll(postboxUUIDs);
    PostboxHelpSetUUIDListResponse uuidResponse = jaxbHandler.call(service, sessionToken,
        "PostboxHelp_SetPostboxUUIDList", uuidRequest, PostboxHelpSetUUIDListResponse.class);
    
    return UpdateUuidResult.OK;
  }

  private PostboxResponseStatus getPersonsForPostbox(final String sessionToken,
                                                     DocumentMetadata metadata,
                                                     List<PersonInitData> personsList) throws PmxmlException {
    logger.trace("enter <getPersonsForPostbox>");

    PostboxHelpGetPersonsRequest personsRequest = new PostboxHelpGetPersonsRequest();
    DMSHelpObjectRefObject item = new DMSHelpObjectRefObject();
    item.setExternalId(metadata.getID());
    item.setTyp(metadata.getIDType());
    personsRequest.getDMSHelpObjectRefObjectItems().add(item);
    PostboxHelpGetPersonsResponse personsResponse =
        jaxbHandler.call(service, sessionToken, "PostboxHelp_GetPersons", personsRequest,
        PostboxHelpGetPersonsResponse.class);
    if (personsResponse.getPersonsLinkedToOwner().size() != 1) {
      throw new RuntimeException("Invalid number of items returned!");
    }
    PostboxResponseStatus status = personsResponse.getPersonsLinkedToOwner().get(0).getPostboxReturnStatus();
    if (status != PostboxResponseStatus.PRS_OK) {
      return status;
    }

    for (PersonInitData person : personsResponse.getPersonsLinkedToOwner().get(0).getPersonInitDataItems()) {
      if (person.isPostboxDocumentUploadAllowed()) {
        personsList.add(person);
      }
    }

    if (personsList.size() == 0) {
      status = PostboxResponseStatus.PRS_PERSON_ERR_NO_POSTBOX_DOCUMENT_UPDATE_ALLOWED;
    }

    return status;
  }

  private List<PostboxMessage> getMessagesForDocument(final String sessionToken,
                                                      final String documentHandle) throws PmxmlException {
    final GetMessagesRequest request = new GetMessagesRequest();
    request.setDocumentHandle(documentHandle);
    final GetMessagesResponse response = jaxbHandler
        .call(service, sessionToken, "PostboxHelp_GetMessages", request, GetMessagesResponse.class);
    return response.getMessages();
  }

  private boolean saveMessages(final String sessionToken, List<PostboxMessage> messages) throws PmxmlException {
    final SaveMessagesRequest request = new SaveMessagesRequest();
    request.getMessages().addAll(messages);
    final SaveMessagesResponse response = jaxbHandler
        .call(service, sessionToken, "PostboxHelp_SaveMessages", request, SaveMessagesResponse.class);
    return response.isSuccess();
  }

  private PostboxResponseStatus checkDocument(DMSGetDocumentResponse docResponse) {
    byte[] data = docResponse.getData();
    if (docResponse.isInsufficientRights() == true || data == null || data.length == 0) {
      return PostboxResponseStatus.PRS_DOCUMENT_NOT_READABLE;
    } else {
      String actFileType = docResponse.getFileType().toUpperCase();

      if(!actFileType.equals("PDF")) {
        return PostboxResponseStatus.PRS_FILE_TYPE_NOT_SUPPORTED;
      }
    }
    return PostboxResponseStatus.PRS_OK;
  }

  private void updatePostboxSyncPersonResponse(PostboxSyncPersonResponse response,
                                       PostboxResponseStatus state,
                                       DocumentMeta docData) {
    logger.info("state: "+ state.value());
    if (response.getStatus() == null || response.getStatus() == PostboxResponseStatus.PRS_OK) {
      response.setStatus(state);
    }
    if (docData != null) {
      logger.info("postbox-id: " + docData.getDocumentId());
      logger.info("title: " + docData.getDocumentName());
      PostboxReencryptionResponseObject postboxReencryptionResponseObject =
          new PostboxReencryptionResponseObject();
      postboxReencryptionResponseObject.setID(docData.getDocumentId());
      postboxReencryptionResponseObject.setName(docData.getDocumentName());
      postboxReencryptionResponseObject.setStatus(state);
      response.getResponseObjects().add(postboxReencryptionResponseObject);
    }
  }

  /**
   * Re-encrypts all postbox documents of a person and updates them in the document archive.
   * @param sessionToken
   * @param request
   * @return the sync status per document
   */
  @SuppressWarnings("unchecked")
  private PostboxSyncPersonResponse syncPerson(final String sessionToken, PostboxSyncPersonRequest request)
      throws PmxmlException {
    logger.trace("enter <syncPerson>");
    
    PostboxSyncPersonResponse response = new PostboxSyncPersonResponse();

    initializeServices(sessionToken);
    if (isRestInitialized == false) {
      updatePostboxSyncPersonResponse(response,
                              PostboxResponseStatus.PRS_SERVICE_UNINITIALIZED, null);
      return response;
    }
    CallContext callContext = mSessionHandler.createCallContext(SESSION_TOKEN);

    PersonInitData person = request.getPerson();
    logger.trace("external broker id for person: " + person.getExternalBrokerId());
    logger.trace("external postbox id for person: " + this.externalPostboxId(person));

    DocumentsResponse docs = docArchiveClient.listDocuments(callContext,
                                                            person.getExternalBrokerId(), null,
                                                            this.externalPostboxId(person),
                                                            Collections.singletonList("created_at"));
    for (final DocumentMeta documentsData : docs.getData()) {
      logger.trace("sync document with id " + documentsData.getDocumentId());
      DMSGetDocumentResponse docOriginalResponse =
          getDocumentForPostbox(sessionToken, "", person.getExternalBrokerId(), documentsData.getDocumentId());

      if (docOriginalResponse.isInsufficientRights() == true) {
        updatePostboxSyncPersonResponse(response,
            PostboxResponseStatus.PRS_NO_POSTBOX_UPLOAD_RIGHT, documentsData);
        break;
      } else {
        if (docOriginalResponse.getData() == null || docOriginalResponse.getData().length == 0) {
          logger.trace("document with id " + documentsData.getDocumentId() + " does not exist in DMS.");
          continue;
        }
      }

      logger.trace("checking document");
      PostboxResponseStatus state = checkDocument(docOriginalResponse);
      if (state != PostboxResponseStatus.PRS_OK) {
        updatePostboxSyncPersonResponse(response, state, documentsData); 
        continue;
      }

      // re-encrypt
      logger.trace("reencrypting document");
      byte[] docEncrypted = this.encryptDocumentForPostbox(sessionToken, docOriginalResponse.getData(),
                                                   person.getId());
      if (docEncrypted.length == 0) {
        updatePostboxSyncPersonResponse(response,
                                PostboxResponseStatus.PRS_PDF_ENCRYPTION_FAILED, documentsData);
        continue;
      }

      logger.trace("create document content from document meta");
      DocumentContent documentContent = createContentFromMeta(documentsData, docEncrypted);
      logger.trace("update document");
      boolean isUploadOK = docArchiveClient.updateDocument(callContext,
                                                           person.getExternalBrokerId(), null,
                                                           documentsData.getDocumentId(),
                                                           documentContent);
      if (isUploadOK == false) {
        updatePostboxSyncPersonResponse(response,
                                        PostboxResponseStatus.PRS_UPLOAD_TO_SERVER_FAILED, documentsData);
        break;
      } else {
        updatePostboxSyncPersonResponse(response, PostboxResponseStatus.PRS_OK, documentsData);
      }
    }

    return response;
  }

  private DocumentContent createContentFromMeta(DocumentMeta documentsData,
                                                byte[] content) {
    DocumentContent result = null;
    ObjectMapper objectMapper = RestTemplateFactory.getObjectMapper();
    try {
      String metaString = objectMapper.writeValueAsString(documentsData);
      result = objectMapper.readValue(metaString, DocumentContent.class);
      if (result.getCreatedAt().get(DateTimeFieldType.millisOfSecond()) == 0) {
        result.setCreatedAt(result.getCreatedAt().plusMillis(1));
      }
      result.setContent(content);
    } catch (IOException e) {
      logger.error("Creating documentContent from documentMeta failed", e);
    }
    return result;
  }

  private PostboxUploadResponse buildPostboxUploadResponse(PostboxResponseStatus status) {
    PostboxUploadResponse response = new PostboxUploadResponse();
    logger.info("state: "+ status.value());
    response.setStatus(status);
    return response;
  }
  
  private PostboxUploadResponse uploadDocument(final String sessionToken,
                                               DMSSetDocumentMetadataRequest request) throws PmxmlException {
    return uploadDocument(sessionToken, false, request);
  }
  
  /**
   * Uploads the document to the postboxes of all persons linked to its owner.
   * @param sessionToken
   * @param automaticUpload true if triggered by storing a document rather than by the user
   * @param request
   * @return the upload status
   * @throws PmxmlException
   */
  private PostboxUploadResponse uploadDocument(final String sessionToken, boolean automaticUpload,
                                               DMSSetDocumentMetadataRequest request) throws PmxmlException {
    logger.trace("enter <uploadDocuments>");
    
    initializeServices(sessionToken);
    
    if (isRestInitialized == false) {
      return this.buildPostboxUploadResponse(PostboxResponseStatus.PRS_SERVICE_UNINITIALIZED);
    }
    
    CallContext callContext = mSessionHandler.createCallContext(SESSION_TOKEN);
    
    DocumentMetadata md = request.getMetaData();
    logger.debug("<uploadDocuments> documentHandle=" + md.getDocumentHandle());

    if (!pmRightsFilter.isAllowed(sessionToken, UMRB_UPLOAD_DOCUMENTS_IN_POSTBOX, md)) {
      return this.buildPostboxUploadResponse(PostboxResponseStatus.PRS_NO_POSTBOX_UPLOAD_RIGHT);
    } 

    DMSGetDocumentResponse docOriginalResponse =
        this.getDocumentForPostbox(sessionToken, md.getDocumentHandle(), "", "");
    PostboxResponseStatus state = checkDocument(docOriginalResponse);
    if (state != PostboxResponseStatus.PRS_OK) {
      return this.buildPostboxUploadResponse(state);
    }

    List<PersonInitData> persons = new ArrayList<>();
    PostboxResponseStatus personsResponseStatus = getPersonsForPostbox(sessionToken, md, persons);
    boolean acceptablePersons = personsResponseStatus == PostboxResponseStatus.PRS_OK
        || (automaticUpload && personsResponseStatus == PRS_PERSON_ERR_NO_PERSONS_LINKED)
        || (automaticUpload && personsResponseStatus == PRS_PERSON_ERR_NO_POSTBOX_DOCUMENT_UPDATE_ALLOWED);
    if (!acceptablePersons) {
      // Error for manual upload or if automatic upload yielded error different from above
      return this.buildPostboxUploadResponse(personsResponseStatus);
    }
    // In case of automatic upload, missing or non-uploadable persons are tolerated.

    // Fetch upload information from dms
    fetchUuidsForPostbox(sessionToken, md);

    // Get current messages for this document
    final List<PostboxMessage> messages = getMessagesForDocument(sessionToken, md.getDocumentHandle());
    logger.info("Got " + messages.size() + " messages for upload");
    
    // Generate a Map from person id -> PostboxMessage
    final Map<BigInteger, PostboxMessage> personMessageMap = new HashMap<>();
    for(PostboxMessage message : messages) {
      personMessageMap.put(message.getPersonId(), message);
    }
    
    // Upgrade legacy postbox messages if available
    final boolean updatedLegacyMessage = upgradeLegacyPostboxMessages(callContext, md, persons, messages,
        personMessageMap);
    if(updatedLegacyMessage) {
      logger.info(String.format("Updated legacy messages. Storing [%d] messages.", messages.size()));
      saveMessages(sessionToken, messages);
    }

    // Remove persons for which we already have the required external message ID
    persons.removeIf(p -> personMessageMap.containsKey(p.getId())
        && !Strings.isNullOrEmpty(personMessageMap.get(p.getId()).getExternalMessageId()));
    if(persons.isEmpty() && personsResponseStatus == PostboxResponseStatus.PRS_OK) {
      return this.buildPostboxUploadResponse(PRS_UUID_ALREADY_SET);
    }

    // Loop over all persons
    // We need to validate all persons before we start uploading documents.
    // Each person id maps to a valid person and an encrypted document for that person
    Map<BigInteger, PersonInitData> personsMap = new HashMap<>();
    Map<BigInteger, byte[]> encryptedDocMap = new HashMap<>();
    for (final PersonInitData currentPerson : persons) {

      // Check settings for person
      if (automaticUpload && (!currentPerson.isAutomaticPostboxUploadAllowed()
          || !currentPerson.isPostboxDocumentUploadAllowed())) {
        continue;
      }
      if(!Objects.isNull(currentPerson.getExternalBrokerId()) && currentPerson.getExternalBrokerId().equals(INTERNAL_POSTBOX_ID)) {
        if (!checkPersons(sessionToken, Collections.singletonList(currentPerson))) {
          return this.buildPostboxUploadResponse(PostboxResponseStatus.PRS_PERSON_ERR_COULD_NOT_BE_REGISTERED);
        }
      }

      // Store check person id
      personsMap.put(currentPerson.getId(), currentPerson);
      
      // Generate encrypted document
      byte[] docEncrypted = this.encryptDocumentForPostbox(sessionToken, docOriginalResponse.getData(),
          currentPerson.getId());
      if(docEncrypted.length == 0) {
        return this.buildPostboxUploadResponse(PRS_PDF_ENCRYPTION_FAILED);
      }
      
      // Store encrypted document
      encryptedDocMap.put(currentPerson.getId(), docEncrypted);
    }

    boolean allUploadsOk = true;
    for (Map.Entry<BigInteger, PersonInitData> entry :  personsMap.entrySet()) {
      final PersonInitData currentPerson = entry.getValue();
      final PostboxMessage postboxMessage = personMessageMap.get(currentPerson.getId());

      // If we have a message. We reuse this message. Otherwise we create a new one
      PostboxMessage newMessage;
      if(postboxMessage != null) {
        newMessage = postboxMessage;
      } else {
        newMessage = new PostboxMessage();
        newMessage.setPersonId(currentPerson.getId());
        newMessage.setDocumentHandle(new BigInteger(md.getDocumentHandle()));
        messages.add(newMessage);
      }
      
      // Get encrypted document
      final byte[] bytesContent = encryptedDocMap.get(currentPerson.getId());
      final DocumentContent documentContent = this.prepareRequest(newMessage, currentPerson, md, bytesContent);

      UploadResult result = docArchiveClient.documentUpload(callContext,
                                                            newMessage.getExternalBrokerId(), "",
                                                            Collections.singletonList(newMessage.getExternalPostboxId()),
                                                            documentContent);

      if (result.isSuccess()) {
        this.updateMessage(result.getOrigResponse(), newMessage, currentPerson);
      } else {
        allUploadsOk = false;
        newMessage.setLastMessageStatus(result.getErrorMessage());
      }
    }

    // Store all available messages to db
    boolean saveOk = this.saveMessages(sessionToken, messages);
    logger.info("Messages updated and saved correctly: " + saveOk);
    if (allUploadsOk) {
      return this.buildPostboxUploadResponse(PRS_OK);
    } else {
      return this.buildPostboxUploadResponse(PRS_UPLOAD_TO_SERVER_FAILED);
    }
  }

  /**
   * Stores the archive's document id in the message if the upload response matches the person.
   * @param response
   * @param postboxMessage
   * @param currentPerson
   */
  private void updateMessage(DocumentUploadResponse response, PostboxMessage postboxMessage,
                             PersonInitData currentPerson) {
    boolean isUploadOK = response != null && response.getDocumentRels() != null
        && response.getDocumentRels().size() == 1;
    
    if (isUploadOK) {
      DocumentIdRel documentIdRel = response.getDocumentRels().get(0);
      if (documentIdRel.getPersonId().toLowerCase().equals((currentPerson.getAccountUUID().toLowerCase()))) {
        postboxMessage.setExternalMessageId(documentIdRel.getDocumentId());
        postboxMessage.setLastMessageStatus("Document uploaded successfully");
      } else {
        postboxMessage.setLastMessageStatus("The identifier of the person in the response does not match the identifier stored in the database");
      }
    } else {
      postboxMessage.setLastMessageStatus("The document archive service did not return a relationship between document and person in response");
    }
  }

  /**
   * Fills the routing information of the message and builds the content to upload.
   * @param postboxMessage
   * @param currentPerson
   * @param md
   * @param bytesContent
   */
  private DocumentContent prepareRequest(PostboxMessage postboxMessage, final PersonInitData currentPerson,
                                         final DocumentMetadata md, final byte[] bytesContent) {
    postboxMessage.setExternalBrokerId(currentPerson.getExternalBrokerId());
    String externalId = this.externalPostboxId(currentPerson);

    postboxMessage.setExternalPostboxId(externalId);
    if (postboxMessage.getExternalPostboxId().isEmpty()) {
      postboxMessage.setLastMessageStatus("The identifier of the person in the final postbox system is empty");
    }

    return this.buildDocumentContent(bytesContent, md, postboxMessage);
  }

  private String externalPostboxId(PersonInitData currentPerson) {
    String externalId = null;
    if (currentPerson.getExternalBrokerId().equals(INTERNAL_POSTBOX_ID)) {
      externalId = currentPerson.getAccountUUID();
    } else {
      externalId = currentPerson.getExternalPostboxId();
    }
    
    return externalId;
  }
  
  private DocumentContent buildDocumentContent(final byte[] bytesContent,
                                               final DocumentMetadata md,
                                               PostboxMessage postboxMessage) {
    DocumentContent documentContent = new DocumentContent();
    documentContent.setMediaType("application/pdf");

    // Sanitize names before they are handed to the document archive.
    documentContent.setFilename(DocumentUtils.sanitizeSQLInjection(md.getDocumentName(), "_") + ".pdf");

    documentContent.setDocumentName(DocumentUtils.sanitizeSQLInjection(md.getDocumentName(), " "));
    documentContent.setDocumentType(DocumentUtils.sanitizeSQLInjection(md.getDocumentType(), " "));
    documentContent.setSubject(postboxMessage.getSubject());
    documentContent.setMessage(postboxMessage.getMessageBody());
    documentContent.setCreatedAt(xmlCalendarToDateTime(md.getDateCreated()).toDateTime(DateTimeZone.UTC));

    documentContent.setSource("Portfolio Manager");
    ShellMMType type = md.getIDType();
    String id = md.getID();
    switch (type) {
      case ST_INHABER: documentContent.setHolderId(id); break;
      case ST_KONTO: documentContent.setCashaccountId(id); break;
      case ST_DEPOT: documentContent.setSecaccountId(id); break;
      case ST_PORTFOLIO: documentContent.setPortfolioId(id); break;
      default:
        break;
    }
    
    documentContent.setUserId(md.getCreatedBy());

    documentContent.setComment(md.getComment());
    documentContent.setContent(bytesContent);
    
    return documentContent;
  }

  /**
   * Creates or completes messages for documents that were uploaded before per-person messages existed.
   * @param callContext
   * @param md
   * @param persons
   * @param messages
   * @param personMessageMap
   * @return true if any message was added or changed
   */
  private boolean upgradeLegacyPostboxMessages(CallContext callContext, final DocumentMetadata md,
                                          List<PersonInitData> persons, List<PostboxMessage> messages,
                                          Map<BigInteger, PostboxMessage> personMessageMap) {
    // Retrieve previous legacy information about this document. This is the list
    // of all documents fetched from the document archive
    final Set<String> previousDocumentIDs = new HashSet<>();
    for(PostboxMessage message : messages) {
      if(!Strings.isNullOrEmpty(message.getExternalMessageId())) {
        previousDocumentIDs.add(message.getExternalMessageId());
      }
    }
    
    // Loop over all postbox ids. These will be upgraded
    boolean updatedLegacyMessage = false;
    for (MMString documentID : md.getPostboxUUIDList()) { 
      // Check if this id has not been handled yet. Can happen if
      // document has been moved between different persons
      if (!previousDocumentIDs.contains(documentID.getValue())) {
        previousDocumentIDs.add(documentID.getValue());

        // Fetch information about this document from the document archive
        final ReadStatusResponse readStatus = docArchiveClient.getReadStatus(callContext,
                                                                             INTERNAL_POSTBOX_ID, null, 
                                                                             documentID.getValue());
        if(readStatus != null && readStatus.getReadStatuses() != null) {
          for(ReadStatusItem readData : readStatus.getReadStatuses()) {
            final String endUserId = readData.getPersonId();

            // Determine if this is one of the persons selected
            Optional<PersonInitData> endUser = persons.stream()
                .filter(p -> p.getAccountUUID().equals(endUserId))
                .findAny();
            if(endUser.isPresent()) {
              if(personMessageMap.containsKey(endUser.get().getId())) {
                // There exists a message for this user already. We just add
                // This external id to the message
                personMessageMap.get(endUser.get().getId()).setExternalMessageId(documentID.getValue());
              } else {
                // Create a new message
                final PostboxMessage legacyMessage = new PostboxMessage();
                legacyMessage.setPersonId(endUser.get().getId());
                legacyMessage.setDocumentHandle(new BigInteger(md.getDocumentHandle()));
                legacyMessage.setExternalBrokerId(INTERNAL_POSTBOX_ID);
                legacyMessage.setExternalPostboxId(endUserId);
                legacyMessage.setExternalMessageId(documentID.getValue());

                messages.add(legacyMessage);
                personMessageMap.put(legacyMessage.getPersonId(), legacyMessage);
              }
              updatedLegacyMessage = true;
            }
          }
        }
      }
    }
    return updatedLegacyMessage;
  }

  /**
   * Client function, returns true if the document with the specified handle exists and if the user
   * has the right to access it. Will put the handle into documentHandle if a valid document was
   * found and if routerId / messageId were specified.
   *
   * @param sessionToken The session token
   * @param documentHandle The handle of the document
   * @param right The required user right
   * @return true if user has access, false otherwise
   * @throws PmxmlException Exception
   */
  private boolean checkUserRightOnExistingDocument(final String sessionToken,
                                                   final StringBuilder documentHandle,
                                                   final String routerId,
                                                   final String messageId,
                                                   UMRightBody right) throws PmxmlException {
    logger.trace("enter <checkUserRightOnExistingDocument>");
    final boolean result = getMetaDataIfAllowed(sessionToken, documentHandle, routerId, messageId, right) != null;
    logger.trace("exit <checkUserRightOnExistingDocument>");
    return (result);
  }

  /**
   * Function returns metadata of document if it exists and the user has the right to access it. Will
   * put the handle into documentHandle if a valid document was found and if routerId / messageId
   * were specified.
   *
   * @param sessionToken The session token
   * @param documentHandle The handle of the document
   * @param right The required user right
   * @return the metadata of the document
   * @throws PmxmlException Exception
   */
  private DocumentMetadata getMetaDataIfAllowed(final String sessionToken,
                                                final StringBuilder documentHandle,
                                                final String routerId,
                                                final String messageId,
                                                UMRightBody right) throws PmxmlException {
    final MetadataQuery mq = new MetadataQuery();

    if (documentHandle.length() != 0) {
      logger.debug("<checkUserRightOnExistingDocument> documentHandle=" + documentHandle);

      mq.setDocumentHandle(documentHandle.toString());
    } else {
      logger.debug("<checkUserRightOnExistingDocument> routerId = " + routerId + " messageId=" + messageId);

      mq.setDocumentHandle("");
      mq.setRouterId(routerId);
      mq.setExternalMessageId(messageId);
    }

    final DMSSearchDocumentsRequest searchRequest = new DMSSearchDocumentsRequest();
    searchRequest.getQueries().add(mq);
    final DMSSearchDocumentsResponse searchResult = pmDmsAdapter.searchDocuments(searchRequest);

    DocumentMetadata result = null;
    if (searchResult.getMetaData().size() == 1) {
      if (messageId.equals("") == false) {
        documentHandle.setLength(0);
        documentHandle.append(searchResult.getMetaData().get(0).getDocumentHandle());
      }

      if (pmRightsFilter.isAllowed(sessionToken, right, searchResult.getMetaData().get(0))) {
        result = searchResult.getMetaData().get(0);
      }
    }

    return (result);
  }

  /**
   * Stores a document to the system.
   * 
   * @param sessionToken The session token
   * @param request The store document request
   * @return The response to the store document request
   * @throws PmxmlException Exception
   */
  private DMSStoreDocumentResponse storeDocument(final String sessionToken,
      final DMSStoreDocumentRequest request) throws PmxmlException {
    final DMSStoreDocumentResponse response = new DMSStoreDocumentResponse();
    
    if (!pmRightsFilter.isAllowed(sessionToken, UMRB_WRITE_DOCUMENTS, request.getMetaData())) {
      logger.info("Not enough rights to store the document");
      response.setInsufficientRights(true);
      return response;
    }

    final DMSHelpStoreDocumentResponse innerResponse = pmDmsAdapter.storeDocument(request);
    response.setHandle(innerResponse.getHandle());
    response.setCCError(innerResponse.isCCError());

    // Store document to postbox if configured to do so
    this.automaticUploadDocument(sessionToken, innerResponse.getHandle(), request);

    return response;
  }

  /**
   * Add wildcards to query if not present already
   * 
   * @param value The query string
   * @return the processed query string
   */
  private String processStringQuery(String value) {
    // If value is empty, return as is
    if (value == null || value.length() == 0) {
      return value;
    }

    // Prepend wildcard if start is different from wildcard
    if (!value.startsWith("*")) {
      value = "*" + value;
    }

    // Append wildcard if end is different from wildcard
    if (!value.endsWith("*")) {
      value = value + "*";
    }

    return value;
  }
  
  /**
   * Add wildcards to query strings if necessary
   * 
   * @param query The meta data query
   */
  private void processQuery(MetadataQuery query) {
    query.setDocumentName(processStringQuery(query.getDocumentName()));
    query.setComment(processStringQuery(query.getComment()));
  }
  
  /**
   * Get a map of all document types our users know about. Documents could be filtered by these types.
   * 
   * @param sessionToken The specified session token
   * @return The map of document types
   * @throws PmxmlException Exception
   */
  private Map<String, LayoutDocumentType> getDocumentTypes(final String sessionToken) throws PmxmlException {
    LayoutGlobalMetaDataResponse response = jaxbHandler.call(service, sessionToken,
                                                                 "EvalLayout_GetGlobalMetadata",
                                                                 new VoidRequest(), LayoutGlobalMetaDataResponse.class);
    return response.getDocumentTypes().stream().collect(toMap(LayoutDocumentType::getName, Function.identity()));
  }
  
  /**
   * Return only those document types, which are marked as allowed for the customer desktop
   * 
   * @param sessionToken The session token
   * @return The set of document types
   * @throws PmxmlException Exception
   */
  private Set<String> getCustomerDesktopAllowedDocumentTypes(final String sessionToken) throws PmxmlException {
    return getDocumentTypes(sessionToken).entrySet().stream()
        .filter(e -> e.getValue().isCustomerDesktopAllowed()).map(Map.Entry::getKey).collect(Collectors.toSet());
  }
  
  /**
   * Filter the provided meta data by its document type according to the customer desktop flag
   * 
   * @param docsToFilter The meta data to filter
   * @param sessionToken The session token
   * @return An array of the filter result
   * @throws PmxmlException Exception
   */
  public DocumentMetadata[] filterMetadataByCustomerDesktop(DocumentMetadata[] docsToFilter,
                                                            final String sessionToken) throws PmxmlException {
    logger.info("docsToFilter.length=" + docsToFilter.length);
    List<DocumentMetadata> list = new ArrayList<>();
    Set<String> docTypes = getCustomerDesktopAllowedDocumentTypes(sessionToken);
    for(DocumentMetadata dm : docsToFilter) {
      if(docTypes.contains(dm.getDocumentType())) {
        list.add(dm);
      }
    }
    logger.info("list.size()=" + list.size());
    
    return list.toArray(new DocumentMetadata[0]);
  }

  /**
   * Performs a search by using a meta data query. The delivered information depend on the user rights.
   * 
   * @param sessionToken The session token
   * @param request The search documents request
   * @return The response to the search documents request
   * @throws PmxmlException Exception
   */
  private DMSSearchDocumentsResponse searchDocuments(final String sessionToken,
      final DMSSearchDocumentsRequest request) throws PmxmlException {
    // Get postbox timestamps from the document archive
    CallContext callContext = null;
    if (request.isProcessPostboxTimestamps()) {
      initializeServices(sessionToken);
      if (!isRestInitialized) {
        throw new PmxmlException("Services not initialized");
      }
      callContext = mSessionHandler.createCallContext(SESSION_TOKEN);
    }

    final DMSSearchDocumentsResponse response = new DMSSearchDocumentsResponse();

    if (request.getQueries().size() > 0) {
      // Process queries and make sure, that provided strings are not empty and are surrounded by * to allow a
      // better search
      for (MetadataQuery q : request.getQueries()) {
        this.processQuery(q);
      }
      final DMSSearchDocumentsResponse innerResponse = pmDmsAdapter.searchDocuments(request);
      DocumentMetadata [] dmList =
          innerResponse.getMetaData().toArray(new DocumentMetadata[0]);
      // Filter documents by customer desktop flag if required
      if(request.isCustomerDesktopActive()) {
        dmList = filterMetadataByCustomerDesktop(dmList, sessionToken);
      }

      DocumentMetadata[] mdList = pmRightsFilter.filterMetadata(dmList,
                                                                UMRB_READ_DOCUMENTS, sessionToken);
      if (request.isProcessPostboxTimestamps() && isRestInitialized) {
        processPostboxMetadata(sessionToken, callContext, mdList);
      }

      Set<String> handleSet = new HashSet<>();
      for(DocumentMetadata md : mdList) {
        response.getMetaData().add(md);
        handleSet.add(md.getDocumentHandle());
      }

      request.getQueries().stream()
          .map(MetadataQuery::getDocumentHandle)
          .filter(h -> !handleSet.contains(h))
          .forEach(h -> searchDocumentAsync(sessionToken, h, response));
    }

    return response;
  }

  private void processPostboxMetadata(String sessionToken, final CallContext callContext,
                                      final DocumentMetadata[] metadatas) throws PmxmlException {
    // Generate a set of all document ids used
    Set<DocumentOnRouter> documentIds = new HashSet<>(4 * metadatas.length);
    XMLGregorianCalendar now = TypeHelp.createXMLGregorianCalendar(DateTime.now());
    for (DocumentMetadata md : metadatas) {
      Set<String> legacyIds = new HashSet<>();
      for (MMString documentId : md.getPostboxUUIDList()) {
        // Lowercase all document ids as documents IDs in upload messages are lower case
        legacyIds.add(documentId.getValue().toLowerCase());
      }

      for (PostboxMessage postboxMessage : md.getPostboxMessageList()) {
        if (!Strings.isNullOrEmpty(postboxMessage.getExternalMessageId())) {
          // Remove document from legacy ids
          legacyIds.remove(postboxMessage.getExternalMessageId());

          logger.debug("Last update for message " + postboxMessage.getId()
              + " on " + postboxMessage.getLastReadUpdate() + " read-time " + postboxMessage.getReadTime());

          // This message maps to a document on our postbox system. Check if its status should be updated
          DateTime lastUpdateTime = xmlCalendarToDateTime(postboxMessage.getLastReadUpdate());
          boolean isRead = isRead(postboxMessage);
          if ((isRead && lastUpdateTime.plus(READ_UPDATE_TTL).isBeforeNow())
              || (!isRead && lastUpdateTime.plus(UNREAD_UPDATE_TTL).isBeforeNow())) {
            // Last update older than threshold. Update now
            logger.debug("Document read status needs update");
            documentIds.add(new DocumentOnRouter(postboxMessage.getExternalMessageId(),
                postboxMessage.getExternalBrokerId()));
          } else {
            logger.debug("Document read status is up-to-date");
          }
        }
      }

      // For all unhandled legacy ids, create messages and check state
      for (String legacyId : legacyIds) {
        logger.info("Attempting to upgrade legacy document " + legacyId);
        PostboxMessage postboxMessage = new PostboxMessage();
        postboxMessage.setDocumentHandle(new BigInteger(md.getDocumentHandle()));
        postboxMessage.setExternalBrokerId(INTERNAL_POSTBOX_ID);
        postboxMessage.setExternalMessageId(legacyId);
        md.getPostboxMessageList().add(postboxMessage);

        documentIds.add(new DocumentOnRouter(legacyId, INTERNAL_POSTBOX_ID));
      }
    }

    // Loop over all document ids and get their timestamp from the document archive
    // We store all responses for a later merge
    Map<DocumentOnRouter, ReadStatusItem> timestamps = new HashMap<>();
    for (DocumentOnRouter documentId : documentIds) {
      final ReadStatusResponse readStatus = docArchiveClient
          .getReadStatus(callContext, documentId.getRouterId(), null, documentId.getDocumentId());
      if (readStatus == null || readStatus.getReadStatuses() == null) {
        logger.info(String.format("Document not found or error for document [%s] on router [%s]",
            documentId.getDocumentId(), documentId.getRouterId()));
      } else if (readStatus.getReadStatuses().size() != 1) {
        logger.warn(String.format("Expected read status for single person, but got %d for document [%s] on router [%s]",
            readStatus.getReadStatuses().size(), documentId.getDocumentId(), documentId.getRouterId()));
      } else {
        timestamps.put(documentId, readStatus.getReadStatuses().get(0));
      }
    }

    // For all the docs, merge the read timestamps, keeping the earliest read time per document
    List<PostboxMessage> messagesToSave = new ArrayList<>();
    for (DocumentMetadata md : metadatas) {
      ListIterator<PostboxMessage> iterator = md.getPostboxMessageList().listIterator();
      XMLGregorianCalendar xmlCal = null;
      while (iterator.hasNext()) {
        PostboxMessage postboxMessage = iterator.next();
        if (!Strings.isNullOrEmpty(postboxMessage.getExternalMessageId())) {

          // Lowercase all document ids as documents IDs in upload messages are lower case
          String documentId = postboxMessage.getExternalMessageId().toLowerCase();
          boolean alreadyAddedToUpdateList = false;
          DocumentOnRouter documentOnRouter = new DocumentOnRouter(documentId,
              postboxMessage.getExternalBrokerId());

          // If this is an upgrade from a non-person specific document to a person specific message
          // we need to set the external postbox ID as well
          if(!Objects.isNull(postboxMessage.getExternalBrokerId()) && postboxMessage.getExternalBrokerId().equals(INTERNAL_POSTBOX_ID)
              && Strings.isNullOrEmpty(postboxMessage.getExternalPostboxId())) {
            logger.info("Found document to upgrade " + documentId);
            // This is an upgrade. Determine user id
            if(!timestamps.containsKey(documentOnRouter)) {
              logger.info("Upgrade failed, person information missing for document " + documentId);
              // Remove message, it cannot be upgraded
              iterator.remove();
              continue;
            } else {
              logger.info("Upgrading legacy document " + documentId);
              // Fill in the respective user ID. The message will be updated automatically with the data
              // from timestamps
              postboxMessage.setExternalPostboxId(timestamps.get(documentOnRouter).getPersonId());
              // Add it to the list of updates as otherwise it will only be updated if timestamp changes
              messagesToSave.add(postboxMessage);
              alreadyAddedToUpdateList = true;
            }
          }

          if (timestamps.containsKey(documentOnRouter)) {
            ReadStatusItem currentPersonDocumentRead = timestamps.get(documentOnRouter);
            postboxMessage.setLastReadUpdate(now);
            if (currentPersonDocumentRead.getRead() != null && currentPersonDocumentRead.getRead()) {
              postboxMessage.setReadTime(
                  TypeHelp.createXMLGregorianCalendar(currentPersonDocumentRead.getDate()));
            } else {
              postboxMessage.setReadTime(
                  TypeHelp.createXMLGregorianCalendar(new DateTime(0, DateTimeZone.UTC)));
            }
            if(!alreadyAddedToUpdateList) {
              messagesToSave.add(postboxMessage);
            }
          }

          if (isRead(postboxMessage)) {
            if (xmlCal == null) {
              xmlCal = postboxMessage.getReadTime();
            } else {
              int calMin = xmlCal.toGregorianCalendar()
                  .compareTo(postboxMessage.getReadTime().toGregorianCalendar());
              if (calMin > 0) {
                xmlCal = postboxMessage.getReadTime();
              }
            }
          }
        }
      }
      // Only set the timestamp if any message has been read
      if(xmlCal != null) {
        md.setPostboxReadTimestamp(xmlCal);
      }
    }

    if(!messagesToSave.isEmpty()) {
      saveMessages(sessionToken, messagesToSave);
    }

    for (DocumentMetadata md : metadatas) {
      for(PostboxMessage postboxMessage : md.getPostboxMessageList()) {
        MMString currentExternalMessageId = new MMString();
        currentExternalMessageId.setValue(postboxMessage.getExternalMessageId());
        md.getPostboxUUIDList().add(currentExternalMessageId);
      }

    }

  }

  private static boolean isRead(PostboxMessage postboxMessage) {
    return xmlCalendarToDateTime(postboxMessage.getReadTime()).getMillis() != 0;
  }

  private void searchDocumentAsync(String sessionToken, String handle, DMSSearchDocumentsResponse response) {
    HandleRequest asyncHandleRequest = new HandleRequest();
    asyncHandleRequest.setHandle(handle);
    try {
      GetStateResponse asyncStateResponse = jaxbHandler
          .call(service, sessionToken, "Async_GetState", asyncHandleRequest, GetStateResponse.class);
      if (!Arrays.asList(AS_COMPLETED, AS_COMPLETED_WITH_NOTES).contains(asyncStateResponse.getState())) {
        return;
      }
      // Return layout metadata
      EvalLayoutResponse asyncEvalLayoutResponse =
          jaxbHandler.call(service, sessionToken, "Async_GetResponse_EvalLayout_Evaluate",
                           asyncHandleRequest, EvalLayoutResponse.class);
      if (asyncEvalLayoutResponse instanceof EvalLayoutReportResponse) {
        String documentName;
        if (asyncEvalLayoutResponse.getQueryResponseState() == QueryResponseState.QRS_OK) {
          documentName = asyncEvalLayoutResponse.getLayoutName();
        } else {
          // Fall back to the handle as name
          documentName = handle;
        }

        DocumentMetadata meta = new DocumentMetadata();
        meta.setDocumentHandle(handle);
        meta.setDocumentName(documentName);
        meta.setDocumentType("application/pdf");
        meta.setFileType("pdf");
        meta.setOrigin(DocumentOrigin.DO_ACTIVITY_ATTACHMENT);
        
        response.getMetaData().add(meta);
      }
      
      return;
    } catch (PmxmlException e) {
      logger.warn(e);
      return;
    }
  }

  /**
   * Request the data of a specified document. The delivered document depends on the user rights.
   * 
   * @param sessionToken The session token
   * @param request The get document request
   * @return The response to the get document request
   * @throws PmxmlException Exception
   */
  private DMSGetDocumentResponse getDocument(final String sessionToken, final DMSHandleRequest request)
      throws PmxmlException {
    return getDocument(sessionToken, request, "", "");
  }

  /**
   * Request the data of a specified document. The delivered document depends on the user rights.
   * 
   * @param sessionToken The session token
   * @param request The get document request
   * @param routerId The postbox id of the person
   * @param messageId The postbox UUID that identifies the message in its context in the postbox system of the person
   * @return The response to the get document request
   * @throws PmxmlException Exception
   */
  private DMSGetDocumentResponse getDocument(final String sessionToken, final DMSHandleRequest request,
      final String routerId, final String messageId) throws PmxmlException {
    logger.debug("<getDocument> documentHandle=" + request.getHandle());

    DMSGetDocumentResponse response = new DMSGetDocumentResponse();
    StringBuilder handleStringBuilder = new StringBuilder(request.getHandle());
    
    if (!checkUserRightOnExistingDocument(sessionToken, handleStringBuilder, routerId, messageId, UMRB_READ_DOCUMENTS)) {
      if (handleStringBuilder.length() > 0
         && !getDocumentFromAsync(sessionToken, request.getHandle(), response)) { // document may still be in the async store
        logger.info("Document not visible or non-existent");
        response.setInsufficientRights(true);  // several meanings ... so just flag as insufficient rights
      }
      return response;
    }
    
    if (messageId.equals("") == false) {
      request.setHandle(handleStringBuilder.toString());
    }
    
    // Perform the data request and assemble response
    final DMSHelpGetDocumentResponse innerResponse = pmDmsAdapter.getDocument(request);
    
    response.setFileType(innerResponse.getFileType());
    response.setData(innerResponse.getData());
    
    return (response);
  }
  
  /**
   * Fetches a finished report from the async store.
   * @param sessionToken
   * @param handle
   * @param response
   * @return true if a report was found and put into the response
   * @throws PmxmlException
   */
  private boolean getDocumentFromAsync(final String sessionToken, final String handle,
                                       DMSGetDocumentResponse response) throws PmxmlException {
    HandleRequest asyncHandleRequest = new HandleRequest();
    asyncHandleRequest.setHandle(handle);
    EvalLayoutResponse asyncEvalLayoutResponse =
        jaxbHandler.call(service, sessionToken, "Async_GetResponse_EvalLayout_Evaluate",
                         asyncHandleRequest, EvalLayoutResponse.class);
    if ((asyncEvalLayoutResponse.getQueryResponseState() == QueryResponseState.QRS_OK) &&
        (asyncEvalLayoutResponse instanceof EvalLayoutReportResponse)) {
      response.setFileType("pdf");
      response.setData(((EvalLayoutReportResponse)asyncEvalLayoutResponse).getContent());
      return true;
    }
    return false;
  }

  /**
   * Changes the metadata of a specified document. The rights of the user will be checked for the
   * fields, that are not equal. If there is no right to change a certain field a right error will be
   * generated.
   * 
   * @param sessionToken The session token
   * @param request The set document metadata request
   * @return The response to the document metadata request
   * @throws PmxmlException Exception
   */
  private DMSRightsResponse setDocumentMetadata(final String sessionToken,
      final DMSSetDocumentMetadataRequest request) throws PmxmlException {
    DMSRightsResponse response = new DMSRightsResponse();
    
    if (!checkUserRightOnExistingDocument(sessionToken, 
        new StringBuilder(request.getMetaData().getDocumentHandle()), "", "", UMRB_WRITE_DOCUMENTS)) {
      logger.info("Authentication error.");
      response.setInsufficientRights(true);
      return (response);
    }
    
    if (!pmRightsFilter.isAllowed(sessionToken, UMRB_WRITE_DOCUMENTS, request.getMetaData())) {
      logger.info("Not enough rights to change the metadata of the document");
      response.setInsufficientRights(true);
      return (response);
    }

    pmDmsAdapter.setDocumentMetadata(request);
    
    return (response);
  }

  private void deleteDocumentFromDocArchive(String sessionToken, List<PostboxMessage> messages) throws PmxmlException {
    initializeServices(sessionToken);
    if (!isRestInitialized) {
      throw new PmxmlException("Services not initialized");
    }
    final CallContext callContext = mSessionHandler.createCallContext(SESSION_TOKEN);
    for (PostboxMessage message : messages) {
      GenericDocumentResponse response = docArchiveClient.deleteDocument(callContext,
          message.getExternalBrokerId(), null, message.getExternalMessageId());
      if (response == null || !message.getExternalMessageId().equals(response.getDocumentId())) {
        throw new PmxmlException(String.format("Document could not be deleted from DocArchive: %s",
            response == null ? "null response" : response.getMessage()));
      }
    }
  }

  /**
   * Deletes a document from the system.
   * 
   * @param sessionToken The session token
   * @param request The document delete request
   * @return The response to the document delete request
   * @throws PmxmlException Exception
   */
  private DMSRightsResponse deleteDocument(final String sessionToken,
      final DMSHandleRequest request) throws PmxmlException {
    logger.debug("<deleteDocument> documentHandle=" + request.getHandle());
    DMSRightsResponse response = new DMSRightsResponse();

    DocumentMetadata meta = getMetaDataIfAllowed(sessionToken,
        new StringBuilder(request.getHandle()), "", "", UMRB_WRITE_DOCUMENTS);
    if (meta == null) {
      logger.info("Not enough rights to delete the document");
      response.setInsufficientRights(true);
    } else {
      List<PostboxMessage> uploadedMessages = meta.getPostboxMessageList().stream()
          .filter(m -> m.getExternalMessageId() != null && !m.getExternalMessageId().isEmpty())
          .collect(Collectors.toList());
      if (!uploadedMessages.isEmpty()) {
        deleteDocumentFromDocArchive(sessionToken, uploadedMessages);
      }
      pmDmsAdapter.deleteDocument(request);
    }
    return (response);
  }

  private List<AsyncListItem> getItemList(final String sessionToken, final AsyncGetDocumentListRequest request)
      throws PmxmlException {
    final AsyncGetDocumentListResponse gdlRes = jaxbHandler
        .call(service, sessionToken, "Async_GetDocumentList", request, AsyncGetDocumentListResponse.class);
    return gdlRes.getItems();
  }

  private List<AsyncListItem> getItemListActivity(final String sessionToken,
      final DMSMoveFromAsyncActivityRequest request) throws PmxmlException {
    logger.debug("<moveFromAsync> filterActivityInstanceGuid=" + request.getFilterActivityInstanceGuid());
    AsyncGetDocumentListRequest gdlReq = new AsyncGetDocumentListRequest();
    gdlReq.setOrigin(request.getFilterOrigin());
    gdlReq.setActivityInstanceGuid(request.getFilterActivityInstanceGuid());
    return getItemList(sessionToken, gdlReq);
  }

  private List<AsyncListItem> getItemListSingle(final String sessionToken,
      final DMSMoveFromAsyncSingleRequest request) throws PmxmlException {
    logger.debug("<moveFromAsync> filterHandle=" + request.getFilterHandle());
    AsyncGetDocumentListRequest gdlReq = new AsyncGetDocumentListRequest();
    gdlReq.setOrigin(request.getFilterOrigin());
    if (request.getFilterHandle() != null) {
      Handle h = new Handle();
      h.setHandle(request.getFilterHandle());
      gdlReq.getHandles().add(h);
    }
    return getItemList(sessionToken, gdlReq);
  }

  private DMSMoveFromAsyncResponse moveFromAsync(final String sessionToken, final DMSMoveFromAsyncRequest request)
      throws PmxmlException {

    final List<AsyncListItem> items;
    if (request instanceof DMSMoveFromAsyncActivityRequest) {
      items = getItemListActivity(sessionToken, (DMSMoveFromAsyncActivityRequest) request);
    } else if (request instanceof DMSMoveFromAsyncSingleRequest) {
      items = getItemListSingle(sessionToken, (DMSMoveFromAsyncSingleRequest) request);
    } else {
      final String msg = "unexpected request-type: " + request.getClass();
      logger.error(msg);
      throw new RuntimeException(msg);
    }

    final DMSMoveFromAsyncResponse response = new DMSMoveFromAsyncResponse();
    response.setCCError(false);
    response.setInsufficientRights(false);

    if (items.size() == 0) {
      logger.info("No documents to move found ... skip step");
      return response;
    }
    if (items.size() != 1 && request instanceof DMSMoveFromAsyncSingleRequest) {
      logger.info("More than one document found");
      throw new RuntimeException("Internal error: More than one document found");
    }

    boolean insufficientRights = !pmRightsFilter.isAllowed(sessionToken, UMRB_WRITE_DOCUMENTS,
                                                           request.getID(), request.getIDType());
    response.setInsufficientRights(insufficientRights);
    if (insufficientRights) {
      logger.info("Not enough rights to move the document(s)");
      return response;
    }

    for (final AsyncListItem item : items) {
      final DocumentMetadata metaData = item.getDocMetaData();
      final TmpFileMetaData tmp = item.getTmpMetaData();

      logger.trace("load async-document: " + tmp.getHandle() + "/" + metaData.getDocumentName());
      final HandleRequest hReq = new HandleRequest();
      hReq.setHandle(tmp.getHandle());
      final AsyncLoadDocumentResponse ldRes = jaxbHandler
          .call(service, sessionToken, "Async_LoadDocument", hReq, AsyncLoadDocumentResponse.class);

      final DMSStoreDocumentRequest sdReq = new DMSStoreDocumentRequest();
      sdReq.setData(ldRes.getContent());
      sdReq.setMetaData(metaData);
      sdReq.setAllowCcDms(request.isAllowCcDms());
      metaData.setID(request.getID());
      metaData.setIDType(request.getIDType());
      metaData.setAdvisorNumber(request.getAdvisorNumber());
      metaData.setWriteOnlyZonename(request.getWriteOnlyZonename());
      metaData.setCreatedBy(request.getCreatedBy());
      if (request instanceof DMSMoveFromAsyncSingleRequest) {
        final DMSMoveFromAsyncSingleRequest singleRequest = (DMSMoveFromAsyncSingleRequest) request;
        metaData.setComment(singleRequest.getComment());
        metaData.setDocumentName(singleRequest.getDocumentName());
        metaData.setDocumentType(singleRequest.getDocumentType());
        metaData.setLayoutName(singleRequest.getLayoutName());
      }

      final DMSHelpStoreDocumentResponse sdRes = pmDmsAdapter.storeDocument(sdReq);
      if (!automaticUploadDocument(sessionToken, sdRes.getHandle(), sdReq)) {
        response.setCCError(true); // from postbox upload
      }

      boolean allowDelete = true;

      if ((request instanceof DMSMoveFromAsyncSingleRequest) &&
          ((DMSMoveFromAsyncSingleRequest) request).isCopyNotMove()) {
        logger.trace("CopyNotMove is activated");
        allowDelete = false;
      }

      if (sdRes.isCCError()) {
        logger.warn("error during storeDocument (cc): " + tmp.getHandle() + "/" + metaData.getDocumentName());
        allowDelete = false;
        response.setCCError(true);
      }

      Handle h = new Handle();
      h.setHandle(sdRes.getHandle());
      response.getHandles().add(h);

      if (allowDelete) {
        logger.trace("delete async-document: " + tmp.getHandle() + "/" + metaData.getDocumentName());
        final DeleteRequest dReq = new DeleteRequest();
        Handle delHandle = new Handle();
        delHandle.setHandle(tmp.getHandle());
        dReq.getHandles().add(delHandle);
        jaxbHandler.call(service, sessionToken, "Async_Delete", dReq, VoidResponse.class);
      }
    }

    return response;
  }

  /**
   * Uploads a stored document to the postbox and/or writes it to the upload path,
   * depending on the configuration of its document type.
   * @param sessionToken
   * @param documentHandle
   * @param request
   * @return false if the postbox upload failed
   * @throws PmxmlException
   */
  private boolean automaticUploadDocument(String sessionToken, String documentHandle,
                                          DMSStoreDocumentRequest request) throws PmxmlException{
    // If no uploadPath is provided, it just silently continues

    Map<String, LayoutDocumentType> types = getDocumentTypes(sessionToken);
    LayoutDocumentType dt = types.getOrDefault(request.getMetaData().getDocumentType(), null);
    request.getMetaData().setDocumentHandle(documentHandle);
    
    boolean result = true;
    
    if (dt != null && dt.isPostboxUploadAllowed()) {
      PostboxUploadResponse response = uploadDocument(sessionToken, true, request);
      result = (response.getStatus() == PRS_OK);
    }
    if (dt != null && !dt.getUploadPath().isEmpty()) {
      try {
        outputDocument(request, dt.getUploadPath());
      } catch (IOException e) {
        throw new PmxmlException(e.getMessage());
      }
    }

    return result;
  }

  private String instantiatePath(String template, Map<String, String> substitutions) {
    String result = template;
    for(Map.Entry<String, String> e : substitutions.entrySet()) {
      result = result.replace("<" + e.getKey() + ">", Objects.toString(e.getValue(), "").replaceAll("[^\\w.-]", "_"));
    }

    return result;
  }

  private void outputDocument(DMSStoreDocumentRequest request, String pathTemplate) throws IOException {
    Map<String, String> substitutions = new HashMap<>();
    substitutions.put("ID", request.getMetaData().getID());
    substitutions.put("HANDLE", request.getMetaData().getDocumentHandle());
    substitutions.put("NAME", request.getMetaData().getDocumentName());
    substitutions.put("ADVISOR", request.getMetaData().getAdvisorNumber());
    substitutions.put("LAYOUT", request.getMetaData().getLayoutName());
    substitutions.put("DATE", "" + request.getMetaData().getDateCreated().toGregorianCalendar().getTimeInMillis());
    String ext = request.getMetaData().getFileType();
    if(ext == null || ext.isEmpty()) {
      ext = "pdf";
    }
    substitutions.put("EXT", ext);

    Path path = Paths.get(instantiatePath(pathTemplate, substitutions));
    if (path.toFile().isDirectory()) {
        path = path.resolve(instantiatePath("<NAME>.<EXT>", substitutions));
    }
    Files.write(path, request.getData());
  }

  /**
   * Initialize the system in case of first call of one of the actual service functions. Will allow
   * specification of a bypass for SSL Security.
   * 
   * @param sessionToken The specified session token.
   * @throws PmxmlException Exception
   */
  private void initializeServices(final String sessionToken) throws PmxmlException {
    if (isRestInitialized == false) {
      boolean isInitializable = true;
      // Check if the stubs are set correctly
      isInitializable = isInitializable && (stubSecAdminService != null);  
      isInitializable = isInitializable && (stubDocArchive != null);
      if (isInitializable == false) {
        // Tell we failed to initialize.
        logger.fatal("DocArchive and/or Security Admin - stub not initialized");
        return;
      }
      
      // Initializing Services if they uninitialized
      final ServiceConfigResponse response = getServiceConfig(sessionToken);   
      if (response.isAuthOk() == true) {
        try {

          // Build the restTemplate for subsequent calls
          RestTemplate restTemplate = RestTemplateFactory.buildRestTemplate(response.getServiceConfig().getAuth(),
                                                                            proxyConfig, mBypassSSLSecurity);
          isRestInitialized = true;
          
          SessionContext sessionContext = new SessionContextImpl(restTemplate, response.getServiceConfig(),
                                                                 mClientEncryptionKey);
          mSessionHandler.addContext(SESSION_TOKEN, sessionContext);

          logger.info("restTemplate = " + restTemplate);
        } catch (RestInitException e) {
          isRestInitialized = false;

          logger.fatal(e.getMessage());
          logger.fatal(e.getServiceStatus().getResponseMessage());
        }

        logger.info("isRestInitialized = " + isRestInitialized);

        // Hand the stubs to the clients once REST is initialized
        if (isRestInitialized) {
          clientAccount.setStub(stubSecAdminService);
          docArchiveClient.setStub(stubDocArchive);
        } else {
          logger.fatal("Clients fails to initialize properly.");
        }
      } else {
        logger.fatal("Service config or license has error(s)");
      }
    }
  }

  /**
   * Request the service config from the MM service
   * 
   * @param sessionToken The session token
   * @return The response to the service config request
   * @throws PmxmlException Exception
   */
  private ServiceConfigResponse getServiceConfig(String sessionToken) 
      throws PmxmlException {
    logger.trace("enter <getServiceConfigRespponse>");
    
    return jaxbHandler.call(service, sessionToken,
        "GetServiceConfig", new VoidRequest(), ServiceConfigResponse.class);
  }
  
  private boolean checkPersons(String sessiontoken, List<PersonInitData> persons) throws PmxmlException {
    for(PersonInitData person : persons) {
      String personName = person.getVorname() + " " + person.getNachname();
      String personEmail = person.getEmail();
      
      // An empty UUID means that the person is not registered yet on the
      // document archive server and hence must be registered
      if(person.getAccountUUID().isEmpty()) {
        // If e-mail is empty or not valid
        if(personEmail == null || personEmail.length() <= 0 || personEmail.indexOf('@') < 0) {
          logger.error("The email address of the person " + personName + " is empty or not valid");
          return false;
        }
        
        // Register user
        if (!registerPerson(sessiontoken, person)) {
          logger.error("The person " + personName + " with the e-mail "
              + personEmail + " could not be registered");
          return false;
        }
      } else {
        // Person appears to be already registered on the document archive server

        // Check if current person is registered on the document archive server
        SecAdminClient.CheckUserResult checkResult = checkPerson(person);
  
        // Determine what to do next
        switch (checkResult) {
          case CHANGED:
            updatePerson(person);
            break;
          case ERROR:
            return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * Function registers a person on the document archive service, and updates
   * the account UUID on the portfolio manager.
   * 
   * @param sessiontoken Session token
   * @param person Person information to be registered
   * @return A boolean flag, that shows if the registration was successful.
   * @throws PmxmlException Exception
   */
  private boolean registerPerson(String sessiontoken, PersonInitData person) throws PmxmlException {
    boolean result = false;
    
    // Build request to update PM account information
    UpdatePersonAccountUUIDRequest updateAccountRequest = new UpdatePersonAccountUUIDRequest();
    updateAccountRequest.setPersonId(person.getId());
    
    // Build request to call the document archive service
    RegisterUserRequest personRequest = new RegisterUserRequest();
    personRequest.setPerson(person);
    
    RegisterUserResponse registerUserResponse = clientAccount.registerUser(mSessionHandler.createCallContext(SESSION_TOKEN),
                                                                                  personRequest);
    String currentUUID = null;
    if (registerUserResponse != null) {
      currentUUID = registerUserResponse.getID();
    }
    
    // Register user at the document archive service
    if (currentUUID != null && TypeHelp.isUUID(currentUUID)) {
      updateAccountRequest.setUUID(currentUUID);
      
      // Update person account on the PM
      UpdatePersonAccountUUIDResponse updateAccountResponse =
          jaxbHandler.call(service, sessiontoken, "UpdatePersonAccountUUID",
                           updateAccountRequest, UpdatePersonAccountUUIDResponse.class);
      
      // After updating person on PM, check errors
      UpdateAccountUUIDResult resultCode = updateAccountResponse.getErrorCode();
      logger.info("UpdateAccountUUIDResponse ReturnCode : " + resultCode);
      if (resultCode == UpdateAccountUUIDResult.UAR_NO_ERROR) {
        person.setAccountUUID(currentUUID);
        logger.info("The postbox account for " + person.getNachname() + ", " 
          + person.getVorname() + ", " + person.getEmail() + " was successfully updated.");
        result = true;
      } else {
        if (resultCode == UpdateAccountUUIDResult.UAR_PERSONID_NOTFOUND) {
          logger.error("Could not update the postbox account. The personId "
              + person.getId() + " was not found.");
        } else if (resultCode == UpdateAccountUUIDResult.UAR_UUID_ALREADYEXISTS) {
          logger.error("Could not update the postbox account for " + person.getNachname() + ", "
            + person.getVorname() + ", " + person.getEmail()
            + ". The person has already a postbox with a different UUID.");
        }
      }
    } 

    return(result);
  }
  
  /**
   * Checks the person against the security admin service.
   * @param person Person information
   * @return The result of the check.
   * @throws PmxmlException Exception
   */
  private SecAdminClient.CheckUserResult checkPerson(PersonInitData person) throws PmxmlException {
    return (clientAccount.checkUser(mSessionHandler.createCallContext(SESSION_TOKEN), person));
  }

  /**
   * Updates this person at the security admin service.
   * @param person Person information
   * @throws PmxmlException Exception
   */
  private void updatePerson(PersonInitData person) throws PmxmlException {
    clientAccount.updateUser(mSessionHandler.createCallContext(SESSION_TOKEN), person);
  }
}
