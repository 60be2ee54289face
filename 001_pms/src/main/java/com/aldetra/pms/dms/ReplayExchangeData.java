/*
 * Serves requests from files recorded earlier instead of calling a backend. Each response is read
 * from basePath plus "pmxmlcall_response/" plus ObjLogExchangeData.getFileName, using Java object
 * deserialization. Failures of any kind become a null result.
 */
package com.aldetra.pms.dms;

import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers exchange data requests with responses previously recorded by {@link ObjLogExchangeData}.
 */
public class ReplayExchangeData implements PmxmlExchangeData {
    private final Log logger = LogFactory.getLog(this.getClass());

    private String mBasePath;

    /**
     * Appends a separator when it is missing, so a base of "/rec" resolves "K_42" to
     * "/rec/pmxmlcall_response/K_42"; a null basePath throws here.
     */
    public ReplayExchangeData(String basePath) {
        mBasePath = basePath;
        if (!mBasePath.endsWith(File.separator)) {
            mBasePath += File.separator;
        }
    }


    @Override
    public PmxmlExchangeDataResponse exchangeData(PmxmlExchangeDataRequest pmxmlExchangeDataRequest) {
        try {
            String fName = ObjLogExchangeData.getFileName(pmxmlExchangeDataRequest);
            File f = new File(mBasePath + "pmxmlcall_response/" + fName);
            // A missing recording is logged and yields null rather than an exception.
            if (!f.exists()) {
                logger.error("missing response: " + mBasePath + "pmxmlcall_response/" + fName);
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                // The cast needs the file to hold a serialized PmxmlExchangeDataResponse;
                // try-with-resources closes the stream.
                return (PmxmlExchangeDataResponse) in.readObject();
            }

        } catch (Exception exc) {
            // Read, deserialization and cast errors are all logged and turned into null, so
            // callers cannot tell them from a missing file.
            logger.error(exc);
            return null;

        }
    }
}
