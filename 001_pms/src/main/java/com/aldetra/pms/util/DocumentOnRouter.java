/*
 * Value object pairing a document id with a router id, compared and hashed by both fields so it
 * can serve as a map or set key.
 */
package com.aldetra.pms.util;

import java.util.Objects;

/**
 * Unique identification of a document on a router.
 */
public class DocumentOnRouter
{

    private final String documentId;

    private final String routerId;

    public DocumentOnRouter(String documentId, String routerId)
    {
        super();
        this.documentId = documentId;
        this.routerId = routerId;
    }

    /**
     * @return the documentId
     */
    public String getDocumentId()
    {
        return this.documentId;
    }

    /**
     * @return the routerId
     */
    public String getRouterId()
    {
        return this.routerId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a plain DocumentOnRouter.
        if (o == null || getClass() != o.getClass()) return false;
        DocumentOnRouter that = (DocumentOnRouter) o;
        // Objects.equals lets null ids match, so two instances with null routerId and equal
        // documentIds are equal.
        return Objects.equals(documentId, that.documentId) && Objects.equals(routerId, that.routerId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(documentId, routerId);
    }
}
