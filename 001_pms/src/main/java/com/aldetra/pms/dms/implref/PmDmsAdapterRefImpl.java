/*
 * Forwards each document-management operation to a PmxmlExchangeData service through one shared
 * PmJaxbHandler. Each call names the remote operation by a fixed string and maps the reply to the
 * expected response type. setService must run before any operation, since every call passes the
 * service field. Search requests are reshaped first: their queries go through QueryChunking and
 * are sent in a single inner request, and the returned metadata is merged back into a fresh
 * response.
 */
package com.aldetra.pms.dms.implref;

import com.aldetra.pms.dms.PmDmsAdapter;
import com.aldetra.pms.dms.QueryChunking;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.pmweb.exda.DMSHandleRequest;
import de.marketmaker.pmweb.exda.DMSHelpGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHelpStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentRequest;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.VoidResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PmDmsAdapterRefImpl implements PmDmsAdapter
{
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Chunk size handed to QueryChunking.splitShellObjects when search queries are reshaped.
     */
    private static final int NUM_SHELLOBJECTS_PER_QUERY_CHUNK = 10;
    /**
     * Null until setService is called, and every operation passes it to the handler.
     */
    private PmxmlExchangeData service;
    private PmJaxbHandler jaxbHandler = new PmJaxbHandler();
    
	
	public PmDmsAdapterRefImpl() {
		logger.trace("instance of PmDmsAdapterRefImpl constructed");
	}
	
	public void setService(PmxmlExchangeData service) {
        // Calls toString on the argument, so a null service throws NullPointerException here
        // before the field is set.
        logger.trace("PmDmsAdapterRefImpl: Setting PmWebTask: "+service.toString());
        this.service = service;
    }

    @Override
    public DMSHelpGetDocumentResponse getDocument(
            DMSHandleRequest request) throws PmxmlException
    {
        return jaxbHandler.call(service, "", "DMSRefImpl_GetDocument", request, DMSHelpGetDocumentResponse.class);
    }

    @Override
    public DMSSearchDocumentsResponse searchDocuments(
            DMSSearchDocumentsRequest request) throws PmxmlException
    {
        // All chunked queries end up in the one inner request below, so only one remote call is
        // made however many entries this list holds.
        List<MetadataQuery> mq = QueryChunking.splitShellObjects(request.getQueries(), NUM_SHELLOBJECTS_PER_QUERY_CHUNK);
        DMSSearchDocumentsRequest innerRequest = new DMSSearchDocumentsRequest();
        List<DocumentMetadata[]> result = new ArrayList<DocumentMetadata[]>(mq.size());

        // loop through MetadataQueries (size is equal to mq.size()) and add each of them to the innerRequest
        for (int i = 0; i < mq.size(); i++)
        {
            innerRequest.getQueries().add(mq.get(i));
        }
        logger.trace("DMSAdapter: PmDmsAdapterRefImpl: called searchDocuments(...). Metadata query = "+innerRequest.getQueries());
        DMSSearchDocumentsResponse innerResponse = jaxbHandler.call(service, "", "DMSRefImpl_SearchDocuments", innerRequest, DMSSearchDocumentsResponse.class);
        // The list therefore holds a single array, which merge then turns back into one sequence
        // of metadata.
        result.add(innerResponse.getMetaData().toArray(new DocumentMetadata[0]));
        

        // A new response object carries only the merged metadata, not any other content of the
        // inner response.
        DMSSearchDocumentsResponse response = new DMSSearchDocumentsResponse();
        for (DocumentMetadata dm: QueryChunking.merge(result))
        {
            response.getMetaData().add(dm);
        }
        return response;
    }

    @Override
    public VoidResponse setDocumentMetadata(
            DMSSetDocumentMetadataRequest request) throws PmxmlException
    {
        return jaxbHandler.call(service, "", "DMSRefImpl_SetDocumentMetadata", request, VoidResponse.class);
    }

    @Override
    public DMSHelpStoreDocumentResponse storeDocument(
            DMSStoreDocumentRequest request) throws PmxmlException
    {
        return jaxbHandler.call(service, "", "DMSRefImpl_StoreDocument", request, DMSHelpStoreDocumentResponse.class);
    }

    @Override
    public VoidResponse deleteDocument(
            DMSHandleRequest request) throws PmxmlException
    {
        return jaxbHandler.call(service, "", "DMSRefImpl_DeleteDocument", request, VoidResponse.class);
    }

}
