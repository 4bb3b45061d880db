// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * A parsed XPDL package. The engine gives it its internal version (1, 2, ...) when it is stored.
 */
public class Package extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String internalVersion;
	private boolean readOnly;
	private final PackageHeader packageHeader;
	private final RedefinableHeader redefinableHeader;
	private final DataFields dataFields;
	private final Participants participants;
	private final XMLCollection<ExternalPackage> externalPackages = new XMLCollection<>();
	private final Map<String, String> externalPackageIds = new HashMap<>();
	private final XMLCollection<WorkflowProcess> workflowProcesses = new XMLCollection<>();
	private transient Map<String, WorkflowProcess> processCache;

	/** Builds the package from the root element of an XPDL document. */
	public Package(Element root) {
		this.id = Dom.attr(root, "Id");
		this.name = Dom.attr(root, "Name");
		this.packageHeader = new PackageHeader(root);
		this.redefinableHeader = new RedefinableHeader(root);
		this.dataFields = new DataFields(root);
		this.participants = new Participants(root);
		for (Element element : Dom.items(root, "ExternalPackages", "ExternalPackage")) {
			externalPackages.add(new ExternalPackage(element));
		}
		for (Element element : Dom.items(root, "WorkflowProcesses", "WorkflowProcess")) {
			workflowProcesses.add(new WorkflowProcess(this, element));
		}
	}

	public String getName() {
		return name;
	}

	public String getInternalVersion() {
		return internalVersion;
	}

	public void setInternalVersion(String internalVersion) {
		this.internalVersion = internalVersion;
	}

	/** Marks the package as a shared, cached one. */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** Builds the lookup of processes by Id. */
	public void initCaches() {
		Map<String, WorkflowProcess> cache = new HashMap<>();
		for (WorkflowProcess process : workflowProcesses.toElements()) {
			cache.put(process.getId(), process);
		}
		processCache = cache;
	}

	public PackageHeader getPackageHeader() {
		return packageHeader;
	}

	public RedefinableHeader getRedefinableHeader() {
		return redefinableHeader;
	}

	public DataFields getDataFields() {
		return dataFields;
	}

	public Participants getParticipants() {
		return participants;
	}

	public XMLCollection<WorkflowProcess> getWorkflowProcesses() {
		return workflowProcesses;
	}

	public WorkflowProcess getWorkflowProcess(String id) {
		Map<String, WorkflowProcess> cache = processCache;
		if (cache != null) {
			return cache.get(id);
		}
		for (WorkflowProcess process : workflowProcesses.toElements()) {
			if (process.getId().equals(id)) {
				return process;
			}
		}
		return null;
	}

	public XMLCollection<ExternalPackage> getExternalPackages() {
		return externalPackages;
	}

	/** The package Id mapped to this external package href, or null. */
	public String getExternalPackageId(String href) {
		return externalPackageIds.get(href);
	}

	public void addExternalPackageMapping(String href, String packageId) {
		externalPackageIds.put(href, packageId);
	}
}
