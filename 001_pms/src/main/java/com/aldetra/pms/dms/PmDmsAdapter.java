/*
 * Declares five pmxml DMS document operations: get, search, metadata update, store and delete.
 * Each takes a pmweb exda request object, returns its response type and reports backend failures
 * as PmxmlException.
 */
package com.aldetra.pms.dms;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.DMSHandleRequest;
import de.marketmaker.pmweb.exda.DMSHelpGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHelpStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentRequest;
import de.marketmaker.pmweb.exda.VoidResponse;

/**
 * Exposes the pmxml DMS document operations to frontend clients.
 */

public interface PmDmsAdapter {

	/**
	 * Takes the same DMSHandleRequest as deleteDocument.
	 */
	public DMSHelpGetDocumentResponse getDocument(DMSHandleRequest dmsHandleRequest)
			throws PmxmlException;

	public DMSSearchDocumentsResponse searchDocuments(DMSSearchDocumentsRequest searchQuery)
			throws PmxmlException;

	/**
	 * Returns a VoidResponse, as deleteDocument does.
	 */
	public VoidResponse setDocumentMetadata(
			DMSSetDocumentMetadataRequest setDocumentMetadataRequest) throws PmxmlException;

	public DMSHelpStoreDocumentResponse storeDocument(DMSStoreDocumentRequest dmsStoreRequest)
			throws PmxmlException;

	public VoidResponse deleteDocument(DMSHandleRequest dmsHandleRequest)
			throws PmxmlException;
}
