package com.aldetra.pms.dms;

import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.MMString;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.ShellMMTypeDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class QueryChunking {
    /**
     * Copies every field except IDs and IDTypes, which splitShellObjects fills per chunk; list
     * contents go into the new object's own lists.
     */
    private static MetadataQuery cloneMetadataQuery(MetadataQuery mq) {
        MetadataQuery result = new MetadataQuery();
        result.setDocumentHandle(mq.getDocumentHandle());
        result.setDateFrom(mq.getDateFrom());
        result.setDateTo(mq.getDateTo());
        result.setComment(mq.getComment());
        result.getDocumentTypes().addAll(mq.getDocumentTypes());
        result.setDocumentName(mq.getDocumentName());
        result.setTemplateName(mq.getTemplateName());
        result.setOrigin(mq.getOrigin());
        result.setOriginEx(mq.getOriginEx());
        result.getBulkIDs().addAll(mq.getBulkIDs());
        return result;
    }

    /**
     * This function take a list of {@link MetadataQuery} that can contain any number of shell
     * objects and splits the list to make sure no single MetadataQuery object has more than
     * maxNumShellObjectsPerMetadataQueryObject shells.
     *
     * @param mq                                    original list of MetadataQuery objects that can contain too many shell objects
     * @param maxNumShellObjectsPerMetadataQueryObject maximum number of shell objects permitted in every MetadataQuery
     *                                              object in the result list
     * @return new list of MetadataQuery objects that all contain up to
     * maxNumShellObjectsPerMetadataQueryObject shell objects
     */
    public static List<MetadataQuery> splitShellObjects(List<MetadataQuery> mq,
                                                        int maxNumShellObjectsPerMetadataQueryObject) {
        List<MetadataQuery> result = new ArrayList<>();
        for (int i = 0; i < mq.size(); i++) {
            int currNumShellObjects = mq.get(i).getIDs().size();
            if (currNumShellObjects <= maxNumShellObjectsPerMetadataQueryObject) {
                // Queries within the limit are passed on as the same object, not copies.
                result.add(mq.get(i));
            } else {
                List<MMString> ids = null;
                List<ShellMMTypeDesc> idTypes = null;
                // The limit must be positive, or fromIdx never advances. Example: 25 IDs with a
                // limit of 10 give chunks [0,10), [10,20) and [20,25).
                for (int fromIdx = 0; fromIdx < currNumShellObjects; fromIdx += maxNumShellObjectsPerMetadataQueryObject) {
                    int toIdx = Math.min(fromIdx + maxNumShellObjectsPerMetadataQueryObject,
                            currNumShellObjects);
                    MetadataQuery currMq = cloneMetadataQuery(mq.get(i));
                    // subList is a view; addAll copies the elements into the clone's list.
                    ids = mq.get(i).getIDs().subList(fromIdx, toIdx);
                    currMq.getIDs().addAll(ids);
                    // IDTypes must run parallel to IDs with at least as many entries, or subList
                    // throws.
                    idTypes = mq.get(i).getIDTypes().subList(fromIdx, toIdx);
                    currMq.getIDTypes().addAll(idTypes);
                    result.add(currMq);
                }
            }
        }
        return result;
    }

    private static <T> Predicate<T> distinctByKey(
            Function<? super T, Object> keyExtractor) {
        // The predicate keeps state, so a fresh one is needed per stream; the first element with a
        // key passes, and a null key throws in ConcurrentHashMap.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * This method merges the results of multiple Pmxml ExchangeData calls to SearchDocuments (which
     * will have been split up in multiple commands with the {@link #splitShellObjects} method. In
     * addition to simply joining two arrays, the method removes all {@link DocumentMetadata}
     * objects that contain with the same documentHandleId and orders the result descending by the
     * documents' date of creation.
     *
     * @param searchResults contains the results of multiple SearchDocuments ExchangeData calls to
     *                      the pmxml backend
     * @return the deduplicated and ordered documents.
     */
    public static DocumentMetadata[] merge(List<DocumentMetadata[]> searchResults) {
        List<DocumentMetadata> allDocuments = new ArrayList<>();
        for (DocumentMetadata[] arr : searchResults) {
            for (DocumentMetadata dm : arr) {
                allDocuments.add(dm);
            }
        }
        // Deduplication runs before sorting, so the first occurrence in result order wins;
        // arguments are reversed in the comparator to put the newest documents first.
        return allDocuments.stream().filter(distinctByKey(d -> d.getDocumentHandle()))
                .sorted((d1, d2) -> d2.getDateCreated().compare(d1.getDateCreated())).toArray(DocumentMetadata[]::new);
    }

    private static class DocumentMetadataIntern {
        private DocumentMetadata dm;

        private DocumentMetadataIntern(DocumentMetadata dm) {
            this.dm = dm;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DocumentMetadataIntern)) {
                return false;
            }
            return dm.getDocumentHandle().equals(((DocumentMetadataIntern) obj).dm.getDocumentHandle());
        }

        @Override
        public int hashCode() {
            return dm.getDocumentHandle().hashCode();
        }
    }
}
