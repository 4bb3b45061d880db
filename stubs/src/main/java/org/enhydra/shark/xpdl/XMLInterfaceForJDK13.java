// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.repositorypersistence.data.XPDLDO;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The engine's package cache and XPDL parser (JDK DOM). Packages are cached by Id and version.
 */
public class XMLInterfaceForJDK13 implements XMLInterface {

	/** When on, a package whose transitions name unknown activities is refused. */
	protected boolean isValidationON = true;

	private final Map<String, Map<String, Package>> packages = new LinkedHashMap<>();

	public XMLInterfaceForJDK13() {
	}

	/**
	 * Parses an XPDL file (isFile) or XPDL text. Returns null when it is not a readable XPDL
	 * package.
	 */
	public Package parseDocument(String toParse, boolean isFile) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = isFile ? factory.newDocumentBuilder().parse(new File(toParse))
					: factory.newDocumentBuilder().parse(new InputSource(new StringReader(toParse)));
			Element root = document.getDocumentElement();
			String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
			if (!name.replaceFirst(".*:", "").equals("Package") || root.getAttribute("Id").isEmpty()) {
				return null;
			}
			Package pack = new Package(root);
			return isValidationON && !isValid(pack) ? null : pack;
		} catch (Exception e) {
			return null;
		}
	}

	/** The Id of the package in the XPDL file, or null when the file is not a readable XPDL package. */
	public String getIdFromFile(String path) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new File(path)).getDocumentElement();
			String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
			return name.equals("Package") && !root.getAttribute("Id").isEmpty() ? root.getAttribute("Id") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Validation here only checks that each transition's From and To name an activity of its own
	 * process, while the engine's own validator checks far more of the package, such as its
	 * schema.
	 */
	private static boolean isValid(Package pack) {
		for (WorkflowProcess process : pack.getWorkflowProcesses().toElements()) {
			for (Transition transition : process.getTransitions().toElements()) {
				Activity from = process.getActivity(transition.getFrom());
				Activity to = process.getActivity(transition.getTo());
				if (from == null || to == null) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public synchronized Collection<String> getAllPackageIds() {
		return new ArrayList<>(packages.keySet());
	}

	@Override
	public synchronized Collection<String> getAllPackageVersions(String packageId) {
		Map<String, Package> versions = packages.get(packageId);
		return versions == null ? new ArrayList<>() : new ArrayList<>(versions.keySet());
	}

	@Override
	public synchronized Package getPackageByIdAndVersion(String packageId, String version) {
		Map<String, Package> versions = packages.get(packageId);
		return versions == null ? null : versions.get(version);
	}

	@Override
	public Package openPackageFromStream(byte[] content, boolean isFileStream) throws Exception {
		if (isFileStream) {
			return parseDocument(new String(content, StandardCharsets.UTF_8), false);
		}
		return (Package) XMLUtil.deserialize(content);
	}

	@Override
	public synchronized Package openPackageFromStream(XPDLDO xpdl, boolean isFileStream) throws Exception {
		Package pack = openPackageFromStream(xpdl.getXPDLDataDO().getXPDLClassContent(), isFileStream);
		if (pack != null) {
			pack.initCaches();
			packages.computeIfAbsent(pack.getId(), id -> new LinkedHashMap<>()).put(pack.getInternalVersion(), pack);
		}
		return pack;
	}

	@Override
	public synchronized Package closePackageVersion(String packageId, String version) {
		Map<String, Package> versions = packages.get(packageId);
		Package pack = versions == null ? null : versions.remove(version);
		if (versions != null && versions.isEmpty()) {
			packages.remove(packageId);
		}
		return pack;
	}
}
