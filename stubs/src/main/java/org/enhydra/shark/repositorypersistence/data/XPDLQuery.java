// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.repositorypersistence.data;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.standin.Tx;

import com.lutris.appserver.server.sql.DBTransaction;

/**
 * Finds stored package versions by package Id and version. The transaction must be an engine
 * transaction.
 */
public class XPDLQuery {

	private final Tx transaction;
	private String xpdlId;
	private String xpdlVersion;
	private boolean unique;
	private List<XPDLDO> found;
	private int next;

	public XPDLQuery(DBTransaction transaction) {
		this.transaction = (Tx) transaction;
	}

	public void setQueryXPDLId(String xpdlId) {
		this.xpdlId = xpdlId;
	}

	public void setQueryXPDLVersion(String xpdlVersion) {
		this.xpdlVersion = xpdlVersion;
	}

	/** getNextDO then fails when more than one version matches. */
	public void requireUniqueInstance() {
		this.unique = true;
	}

	/** The next matching version, or null after the last. */
	public XPDLDO getNextDO() throws RepositoryException {
		if (found == null) {
			found = new ArrayList<>();
			List<Object> args = new ArrayList<>();
			StringBuilder sql = new StringBuilder("SELECT x.xpdluploadtime, d.xpdlclasscontent FROM xpdls x JOIN xpdldata d ON d.xpdl = x.objectid"
					+ " WHERE 1 = 1");
			if (xpdlId != null) {
				sql.append(" AND x.xpdlid = ?");
				args.add(xpdlId);
			}
			if (xpdlVersion != null) {
				sql.append(" AND x.xpdlversion = ?");
				args.add(xpdlVersion);
			}
			try {
				for (Object[] row : Engine.rows(transaction, sql.append(" ORDER BY x.objectid").toString(), args.toArray())) {
					found.add(new XPDLDO((Timestamp) row[0], new XPDLDataDO((byte[]) row[1])));
				}
			} catch (SQLException e) {
				throw new RepositoryException("Cannot read package " + xpdlId, e);
			}
			if (unique && found.size() > 1) {
				throw new RepositoryException("Package " + xpdlId + " version " + xpdlVersion + " is stored more than once", null);
			}
		}
		return next < found.size() ? found.get(next++) : null;
	}
}
