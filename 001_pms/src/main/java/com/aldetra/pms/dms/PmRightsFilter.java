package com.aldetra.pms.dms;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnDataItem;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnRequest;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnResponse;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.ShellMMType;
import de.marketmaker.pmweb.exda.UMRightBody;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PMRightsFilter is meant for filtering groups of documents (given as {@link DocumentMetadata}
 * objects according to a specific {@link UMRightBody}. The filter asks the pmxml server if the
 * currently logged in user has the given uMRight on the documents' shell objects
 *
 */
public class PmRightsFilter {

    private final Log logger = LogFactory.getLog(getClass());
    private PmJaxbHandler jaxbHandler = new PmJaxbHandler();
    private PmxmlExchangeData service;

    public PmRightsFilter(PmxmlExchangeData service) {
        this.service = service;
    }

    /**
     * This method filters a given set of {@link DocumentMetadata} (<code>docs</code>) according to
     * the right <code>rightToFilterOn</code>. Every document that does not have at least one shell
     * object for which the given right is valid will not be included in the returned document
     * metadata. {@link DocumentMetadata} that contain a shell object ID with a shell type name
     * String that does not match the enum of {@link ShellMMType} are handled as if they would not
     * grant the given right on the current shell object.
     *
     * @param docs            document metadata objects to be filtered
     * @param rightToFilterOn the corresponding right
     * @param sessionToken    is the session token of the session for which the right are checked
     * @return a subset of the elements in <code>docs</code> according to the conditions described
     * above
     * @throws PmxmlException if an error occurs during the operation with the pmxml backend
     * @see ShellMMType
     * @see DocumentMetadata
     */
    public DocumentMetadata[] filterMetadata(DocumentMetadata[] docs, UMRightBody rightToFilterOn,
                                             String sessionToken) throws PmxmlException {
        List<DocumentMetadata> result = new ArrayList<>();
        List<DocumentMetadata> docsWithValidIds = new ArrayList<>();
        for (DocumentMetadata currDoc : docs) {
            // only check those objects that have a corresponding shell type
            try {
                // Called only for its exceptions, caught below, so documents whose type cannot be
                // resolved or is null are dropped before the ID check.
                currDoc.getIDType();
                String id = currDoc.getID();
                // A null or empty ID drops the document without a backend query.
                if (null != id && id.length() != 0) {
                    // valid check for id: not null and not empty string
                    docsWithValidIds.add(currDoc);
                } else {
                    logger.debug(
                            "PmRightsFilter: a document that is being tested for rights contains an empty id.");
                }
            } catch (IllegalArgumentException iae) {
                // this will be logged for every document
                logger.debug("PmRightsFilter: a document contains an invalid idType string: "
                        + currDoc.getIDType());
            } catch (NullPointerException npe) {
                // this will print a message for every document with a null
                // idType
                logger.debug("PmRightsFilter: a document contains an empty idType string.");
            }
        }
        // All remaining documents go into one request, so the backend is queried once, with items
        // in the order of docsWithValidIds.
        DMSHelpHasRightOnRequest hrReq = new DMSHelpHasRightOnRequest();
        hrReq.setRight(rightToFilterOn);
        for (DocumentMetadata currDoc : docsWithValidIds) {
            addItemToDMSHelpHasRightOnRequest(hrReq, currDoc.getID(), currDoc.getIDType());
        }
        DMSHelpHasRightOnResponse hrRes = callHasRightOn(sessionToken, hrReq);

        // Response items are matched to documents by position only, so the counts must agree; on
        // any mismatch no document passes and an empty array is returned.
        if (hrRes.getItems().size() == docsWithValidIds.size()) {
            for (int i = 0; i < hrRes.getItems().size(); i++) {
                if (hrRes.getItems().get(i).isOk()) {
                    result.add(docsWithValidIds.get(i));
                }
            }
        }
        // Never null; kept documents stay in input order, and an empty input still sends a request
        // with no items.
        return result.toArray(new DocumentMetadata[]{});
    }

    /**
     * returns <code>true</code> if the user, identified by the given <code>sessionToken</code> is
     * allowed to <code>requestedRight</code> on (at least one of) the shell objects contained in
     * <code>docMeta</code>. returns <code>false</code> else.
     *
     * @param sessionToken   identifies the user's session
     * @param requestedRight is the right for which the check is done
     * @param docMeta        contains the shell objects the check should be performed on
     * @return <code>true</code>/<code>false</code>
     * @throws PmxmlException if an error occurs during the operation with the pmxml backend
     */
    public boolean isAllowed(String sessionToken, UMRightBody requestedRight, DocumentMetadata docMeta)
            throws PmxmlException {
        // True only if this single document passes the filter, so an invalid type or empty ID also
        // gives false.
        return filterMetadata(new DocumentMetadata[]{docMeta}, requestedRight, sessionToken).length > 0;
    }

    /**
     * returns <code>true</code> if the user, identified by the given <code>sessionToken</code> is
     * allowed to <code>requestedRight</code> on the shell object <code>shellId</code>. returns
     * <code>false</code> else.
     *
     * @param sessionToken   identifies the user's session
     * @param requestedRight is the right for which the check is done
     * @param shellId        is the ID of the shell object the check is performed on
     * @param shellType      is the shell type of the shell object the check is performed on
     * @return <code>true</code>/<code>false</code>
     * @throws PmxmlException if an error occurs during the operation with the pmxml backend
     */
    public boolean isAllowed(String sessionToken, UMRightBody requestedRight, String shellId,
                             ShellMMType shellType) throws PmxmlException {
        DMSHelpHasRightOnRequest hrReq = new DMSHelpHasRightOnRequest();
        hrReq.setRight(requestedRight);
        addItemToDMSHelpHasRightOnRequest(hrReq, shellId, shellType);
        DMSHelpHasRightOnResponse hrRes = callHasRightOn(sessionToken, hrReq);
        // Exactly one item is expected back; any other count gives false.
        return hrRes.getItems().size() == 1 && hrRes.getItems().get(0).isOk();
    }

    /**
     * adds a {@link DMSHelpHasRightOnDataItem} element to a {@link DMSHelpHasRightOnRequest} based
     * on the given <code>id</code>, <code>idType</code> values
     *
     * @param req    the {@link DMSHelpHasRightOnRequest} object to be supplemented with another data
     *               item for every shell object
     * @param id     the ID of the shell object in question
     * @param idType the enum value of type {@link ShellMMType} of the shell object
     */
    private void addItemToDMSHelpHasRightOnRequest(DMSHelpHasRightOnRequest req, String id,
                                                   ShellMMType idType) {
        DMSHelpHasRightOnDataItem item = new DMSHelpHasRightOnDataItem();
        item.setTyp(idType);
        item.setExternalId(id);
        req.getItems().add(item);
    }

    /**
     * Thin wrapper around the {@link PmJaxbHandler#call} method, returning a proper {@link
     * DMSHelpHasRightOnResponse} object.
     *
     * @param sessionToken the session token of the user that identifies the session for which the
     *                     command call is made
     * @param request      the {@link DMSHelpHasRightOnRequest} objects, that contains rights to be
     *                     checked for documents in the PMS backend
     * @return a {@link DMSHelpHasRightOnResponse}
     * @throws PmxmlException if an error occurs during the operation with the pmxml backend
     */
    private DMSHelpHasRightOnResponse callHasRightOn(String sessionToken,
                                                     DMSHelpHasRightOnRequest request)
            throws PmxmlException {
        logger.debug("Querying: " + request.toString());
        // The function key names the backend command, and the result comes back as the response
        // class passed in.
        return jaxbHandler.call(service, sessionToken,
                "DMSHelp_HasRightOn", request, DMSHelpHasRightOnResponse.class);
    }

}
