// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.repositorypersistence.data;

import java.sql.Timestamp;

/**
 * A stored package version (a row of xpdls with its xpdldata row).
 */
public class XPDLDO {

	private final Timestamp uploadTime;
	private final XPDLDataDO data;

	XPDLDO(Timestamp uploadTime, XPDLDataDO data) {
		this.uploadTime = uploadTime;
		this.data = data;
	}

	public Timestamp getXPDLUploadTime() {
		return uploadTime;
	}

	public XPDLDataDO getXPDLDataDO() {
		return data;
	}
}
