// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Stores packages in tables xpdls and xpdldata (the XPDL text and the serialized parsed package)
 * with one processdefinitions row per process, named packageId#version#processDefinitionId.
 */
public class PackageAdmin implements PackageAdministration {

	@Override
	public XMLInterface getXMLInterface() {
		return SharkEngineManager.getInstance().getXMLInterface();
	}

	@Override
	public void refreshXPDLCache() throws BaseException {
		Engine.call(null, tx -> SharkUtilities.synchronizeXPDLCache(new DODSRepositoryTransaction(tx)));
	}

	@Override
	public Package openPkg(String xpdlFilePath) throws BaseException {
		byte[] content;
		Package pack;
		try {
			content = Files.readAllBytes(Paths.get(xpdlFilePath));
			pack = getXMLInterface().openPackageFromStream(content, true);
		} catch (Exception e) {
			throw new PackageInvalid("Cannot read " + xpdlFilePath + ": " + e.getMessage());
		}
		if (pack == null) {
			throw new PackageInvalid(xpdlFilePath + " is not a valid XPDL package");
		}
		return Engine.call(null, tx -> {
			Object newest = Engine.value(tx, "SELECT max(CAST(xpdlversion AS integer)) FROM xpdls WHERE xpdlid = ?", pack.getId());
			String version = String.valueOf(newest == null ? 1 : ((Number) newest).intValue() + 1);
			pack.setInternalVersion(version);
			long xpdl = Engine.nextId(tx);
			long now = System.currentTimeMillis();
			Engine.update(tx, "INSERT INTO xpdls (objectid, xpdlid, xpdlversion, xpdluploadtime) VALUES (?, ?, ?, ?)", xpdl, pack.getId(),
					version, new Timestamp(now));
			Engine.update(tx, "INSERT INTO xpdldata (xpdl, xpdlcontent, xpdlclasscontent) VALUES (?, ?, ?)", xpdl, content,
					Engine.serialize(pack));
			for (WorkflowProcess wp : pack.getWorkflowProcesses().toElements()) {
				Engine.update(tx, "INSERT INTO processdefinitions (name, packageid, processdefinitionid, processdefinitioncreated,"
						+ " processdefinitionversion) VALUES (?, ?, ?, ?, ?)", pack.getId() + "#" + version + "#" + wp.getId(), pack.getId(),
						wp.getId(), now, version);
			}
			SharkUtilities.synchronizeXPDLCache(new DODSRepositoryTransaction(tx));
			return pack;
		});
	}

	@Override
	public void closePkg(String packageId, String version) throws BaseException {
		Engine.call(null, tx -> {
			Number processes = (Number) Engine.value(tx, "SELECT count(*) FROM processes p JOIN processdefinitions d"
					+ " ON d.objectid = p.processdefinition WHERE d.packageid = ? AND d.processdefinitionversion = ?", packageId, version);
			if (processes.longValue() > 0) {
				throw new PackageHasActiveProcesses("Package " + packageId + " version " + version + " has processes");
			}
			Engine.update(tx, "DELETE FROM processdefinitions WHERE packageid = ? AND processdefinitionversion = ?", packageId, version);
			if (Engine.update(tx, "DELETE FROM xpdls WHERE xpdlid = ? AND xpdlversion = ?", packageId, version) == 0) {
				throw new BaseException("Package " + packageId + " version " + version + " is not stored");
			}
			return SharkUtilities.synchronizeXPDLCache(new DODSRepositoryTransaction(tx));
		});
	}
}
