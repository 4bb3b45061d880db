package com.talrarex.util;

import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.util.validation.ForbiddenWords;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XPDL packages of the engine: look-ups in its package cache (PlusworkflowXmlInterface) and the
 * administration of the stored package versions. Package files are uploaded to the repository
 * directory &lt;home&gt;/xpdl.
 */
public class XpdlPackageManager {

	private static final Logger log = LoggerFactory.getLogger(XpdlPackageManager.class);

	public static final File XPDL_REPOSITORY = new File(System.getProperty("plusworkflow.home", "."), "xpdl");

	public static final String XPDL_REPOSITORY_ABSOLUTE_PATH = XPDL_REPOSITORY.getAbsolutePath();

	private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

	private XpdlPackageManager() {
	}

	public static XpdlPackageManager getInstance() {
		return INSTANCE;
	}

	/** The engine's package cache, which the start-up installs into the engine. */
	public PlusworkflowXmlInterface getXmlInterface() {
		XMLInterface xmlInterface = SharkEngineManager.getInstance().getXMLInterface();
		if (!(xmlInterface instanceof PlusworkflowXmlInterface)) {
			throw new IllegalStateException("The engine's package cache is not PlusworkflowXmlInterface; the engine patches did not run");
		}
		return (PlusworkflowXmlInterface) xmlInterface;
	}

	// ---------------------------------------------------------------- look-ups

	/** The newest loaded version of the package, or null. */
	public Package getPackage(String packageId) {
		return getXmlInterface().getPackageById(packageId);
	}

	/** The given loaded version of the package, or null. */
	public Package getPackage(String packageId, String packageVersion) {
		return getXmlInterface().getPackageByIdAndVersion(packageId, packageVersion);
	}

	/** The newest version of the package that defines the process, or null. */
	public Package getPackageByProcessDefinitionId(String processDefinitionId) {
		String packageId = getPackageIdByProcessDefinitionId(processDefinitionId);
		return packageId == null ? null : getPackage(packageId);
	}

	/**
	 * The Id of the package that defines the process, or null. When several packages define it,
	 * the one with the newest version holding it wins.
	 */
	public String getPackageIdByProcessDefinitionId(String processDefinitionId) {
		ProcessDetails wanted = new ProcessDetails(processDefinitionId);
		PlusworkflowXmlInterface xmlInterface = getXmlInterface();
		synchronized (xmlInterface) {
			return xmlInterface.getAllProcessDefinitions().entrySet().stream()
					.filter(entry -> entry.getValue().contains(wanted))
					.map(Map.Entry::getKey)
					.max(Comparator.comparingLong(key -> Long.parseLong(key.getPackageVersion())))
					.map(PackageDetailsKey::getPackageId)
					.orElse(null);
		}
	}

	/** The package version the process runs on. */
	public Package getPackageByProcessId(String processId) throws BaseException {
		return getPackageByProcessId(null, processId);
	}

	/** The package version the process runs on, read in the given engine transaction. */
	public Package getPackageByProcessId(SharkTransaction transaction, String processId) throws BaseException {
		List<Object[]> rows = Engine.call(transaction, tx -> Engine.rows(tx, "SELECT d.packageid, d.processdefinitionversion FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE p.id = ?", processId));
		if (rows.isEmpty()) {
			throw new BaseException("There is no process " + processId);
		}
		return getPackage((String) rows.get(0)[0], (String) rows.get(0)[1]);
	}

	public Package getPackageByWfProcess(WfProcess process) throws BaseException {
		return getPackageByProcessId(null, process.key());
	}

	public Package getPackageByWfProcess(SharkTransaction transaction, WfProcess process) throws BaseException {
		return getPackageByProcessId(transaction, process.key(transaction));
	}

	/** The processes of the newest version of every loaded package. */
	public List<WorkflowProcess> getAllWorkflowProcesses() {
		List<WorkflowProcess> processes = new ArrayList<>();
		for (String packageId : new ArrayList<>(getXmlInterface().getAllPackageIds())) {
			Package pack = getPackage(packageId);
			if (pack != null) {
				processes.addAll(pack.getWorkflowProcesses().toElements());
			}
		}
		return processes;
	}

	/** The number of variables of the process in the newest version of the package, or null when unknown. */
	public Long getVariablesCount(String packageId, String processDefinitionId) {
		Optional<PackageDetails> newest = newestDetails(packageId);
		if (!newest.isPresent()) {
			return null;
		}
		List<ProcessDetails> processes = getXmlInterface().getAllProcessDefinitions().get(newest.get());
		if (processes == null) {
			return null;
		}
		return processes.stream()
				.filter(details -> details.getProcessDefinitionId().equals(processDefinitionId))
				.map(ProcessDetails::getVariablesSize)
				.findFirst()
				.orElse(null);
	}

	/**
	 * The text of an XPDL key in the newest version of its package (names and descriptions of the
	 * package's elements), or null.
	 */
	public String getPackageText(String key) {
		PlusworkflowXmlInterface xmlInterface = getXmlInterface();
		for (String packageId : new ArrayList<>(xmlInterface.getAllPackageIds())) {
			String packageKey = XpdlKey.forPackage(packageId).getKey();
			if (key.equals(packageKey) || key.startsWith(packageKey + ".")) {
				Optional<PackageDetails> newest = newestDetails(packageId);
				if (newest.isPresent()) {
					String text = newest.get().findAllTranslations().get(key);
					if (text != null) {
						return text;
					}
				}
			}
		}
		return null;
	}

	private Optional<PackageDetails> newestDetails(String packageId) {
		PlusworkflowXmlInterface xmlInterface = getXmlInterface();
		synchronized (xmlInterface) {
			return new ArrayList<>(xmlInterface.getLoadedPackages(packageId)).stream()
					.max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())));
		}
	}

	// ---------------------------------------------------------------- administration

	/**
	 * Stores the XPDL file as the next version of its package. A package whose variables use
	 * forbidden identifiers is refused with XpdlPackageValidationException, an unreadable one with
	 * PackageInvalid, and one the licence does not allow with WrongProcessesException (a process
	 * the licence does not name) or TooManyProcessesException (more process definitions in all
	 * packages than the licence allows).
	 */
	public Package loadPackage(String xpdlFilePath) throws BaseException, XpdlPackageValidationException, IOException {
		String xpdl = new String(Files.readAllBytes(new File(xpdlFilePath).toPath()), StandardCharsets.UTF_8);
		Package parsed;
		try {
			parsed = XpdlPackageUtils.parseXpdlToPackage(xpdl);
		} catch (IllegalArgumentException e) {
			throw new org.enhydra.shark.api.client.wfservice.PackageInvalid(xpdlFilePath + " is not a valid XPDL package");
		}
		validate(parsed);
		checkLicense(parsed);
		Package pack = getPackageAdministration().openPkg(xpdlFilePath);
		log.info("Loaded package {} version {} from {}", pack.getId(), pack.getInternalVersion(), xpdlFilePath);
		return pack;
	}

	/**
	 * Stores the package's file from the repository again, as its next version. Index tables of
	 * the package's processes are not touched here, so updateFilledTables has no effect of its own.
	 */
	public Package updatePackage(String packageId, Boolean updateFilledTables) throws BaseException, XpdlPackageValidationException, IOException {
		String fileName = getXmlInterface().getPackageFileName(packageId);
		if (fileName == null) {
			throw new IOException("No file in " + XPDL_REPOSITORY_ABSOLUTE_PATH + " holds package " + packageId);
		}
		if (!fileName.toLowerCase().endsWith(".xpdl")) {
			fileName = fileName + ".xpdl";
		}
		return loadPackage(new File(XPDL_REPOSITORY, fileName).getAbsolutePath());
	}

	/** Removes a stored package version; PackageHasActiveProcesses when processes use it. */
	public void closePackage(String packageId, String packageVersion) throws BaseException {
		getPackageAdministration().closePkg(packageId, packageVersion);
	}

	/**
	 * Removes every version of the package but the newest that no process uses. Returns how many
	 * were removed.
	 */
	public int closeUnusedPackageVersions(String packageId) {
		List<String> versions = new ArrayList<>(getXmlInterface().getAllPackageVersions(packageId));
		versions.sort(Comparator.comparingLong(Long::parseLong));
		int closed = 0;
		for (String version : versions.subList(0, Math.max(0, versions.size() - 1))) {
			try {
				closePackage(packageId, version);
				closed++;
			} catch (PackageHasActiveProcesses e) {
				log.debug("Package {} version {} has processes, kept", packageId, version);
			} catch (BaseException e) {
				log.error("Cannot remove package " + packageId + " version " + version, e);
			}
		}
		return closed;
	}

	private static PackageAdministration getPackageAdministration() {
		return Shark.getInstance().getAdminInterface().getPackageAdministration();
	}

	private void checkLicense(Package pack) {
		LicenseData license = LicenseAccessor.getInstance().getLicenseData();
		if (license == null) {
			return;
		}
		List<String> processIds = pack.getWorkflowProcesses().toElements().stream().map(WorkflowProcess::getId).collect(Collectors.toList());
		if (!license.getProcessIds().isEmpty()) {
			List<String> wrong = processIds.stream().filter(id -> !license.getProcessIds().contains(id)).collect(Collectors.toList());
			if (!wrong.isEmpty()) {
				throw new WrongProcessesException(String.join(", ", wrong));
			}
		}
		if (license.getMaxProcesses() > 0) {
			Set<String> all = new HashSet<>(processIds);
			for (String packageId : new ArrayList<>(getXmlInterface().getAllPackageIds())) {
				Optional<PackageDetails> newest = packageId.equals(pack.getId()) ? Optional.empty() : newestDetails(packageId);
				if (newest.isPresent() && getXmlInterface().getAllProcessDefinitions().get(newest.get()) != null) {
					getXmlInterface().getAllProcessDefinitions().get(newest.get()).forEach(details -> all.add(details.getProcessDefinitionId()));
				}
			}
			if (all.size() > license.getMaxProcesses()) {
				throw new TooManyProcessesException();
			}
		}
	}

	private static void validate(Package pack) throws XpdlPackageValidationException {
		List<String> errors = new ArrayList<>();
		addForbidden(errors, pack.getDataFields().toElements(), "package " + pack.getId());
		for (WorkflowProcess process : pack.getWorkflowProcesses().toElements()) {
			addForbidden(errors, process.getDataFields().toElements(), "process " + process.getId());
		}
		if (!errors.isEmpty()) {
			throw new XpdlPackageValidationException(errors);
		}
	}

	private static void addForbidden(List<String> errors, Collection<DataField> fields, String owner) {
		for (DataField field : fields) {
			if (ForbiddenWords.isForbidden(field.getId())) {
				errors.add("Forbidden variable identifier \"" + field.getId() + "\" (" + owner + ")");
			}
		}
	}
}
