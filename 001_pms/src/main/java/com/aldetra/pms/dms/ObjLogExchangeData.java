/*
 * Records every backend response while passing requests through to a delegate PmxmlExchangeData.
 * Each response is written to the object log under "pmxmlcall_response" with a name built by
 * getFileName, and ReplayExchangeData reads files by the same name. setDelegate must be called
 * before exchangeData.
 */
package com.aldetra.pms.dms;

import com.aldetra.pms.commons.ObjLogger;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;

import java.util.Arrays;

/**
 * Delegates exchange data calls and records every response in the object log, keyed by
 * {@link #getFileName}.
 */
public class ObjLogExchangeData implements PmxmlExchangeData {
	/**
	 * Builds the name from the function key and the data's array hash, so a key "K" with data
	 * hashing to 42 gives "K_42"; null data hashes to 0.
	 */
	static String getFileName(PmxmlExchangeDataRequest pmxmlExchangeDataRequest) {
		return pmxmlExchangeDataRequest.getFunctionKey() + "_"
				+ Arrays.hashCode(pmxmlExchangeDataRequest.getData());
	}

	private PmxmlExchangeData mService;

	/**
	 * Sets the path on the logger returned by ObjLogger.getLog(), not on this instance.
	 */
	public void setObjLogPath(String objLogPath) {
		ObjLogger.getLog().setObjLogPath(objLogPath);
	}

	public void setDelegate(final PmxmlExchangeData delegate) {
		mService = delegate;
	}

	@Override
	public PmxmlExchangeDataResponse exchangeData(PmxmlExchangeDataRequest pmxmlExchangeDataRequest)
			throws PmxmlException {
		// If the delegate throws, nothing is logged and the exception propagates.
		final PmxmlExchangeDataResponse response = mService.exchangeData(pmxmlExchangeDataRequest);
		ObjLogger.getLog().logObject(response, "pmxmlcall_response",
				getFileName(pmxmlExchangeDataRequest));
		return response;
	}
}
