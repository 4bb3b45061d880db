/*
 * Drives the release SOAP service end to end over HTTP. Most tests go through call, which has soap
 * wrap the parameters in an envelope and post it to /services/ReleaseService, then requires status
 * 200 and pulls the text of leaf elements out of the reply. Workflow tests first load a uniquely
 * named copy of the order package into the Shark engine with loadOrder, so processOf finds exactly
 * one process for that package. The archive test builds its own device, directory and document
 * class through Spring beans, then reads the index table over JDBC to confirm what the service
 * stored.
 */
package com.valdador.pwfl.web.services.releaseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/**
 * The SOAP release service (ReleaseServiceEndpoint behind Spring-WS's MessageDispatcherServlet at /services/*):
 * login and domains, workflow queries (with task definitions) and process start,
 * archive upload and indexing, test operations; and the WSDL the servlet publishes.
 */
class ReleaseServiceTest extends WebAppTestBase {

	/**
	 * Namespace bound to the prefix s in every envelope, so the operation and parameter elements
	 * such as s:in0 belong to the service's schema.
	 */
	private static final String NS = "http://services.talrarex.com";

	@Test
	void loginChecksThePasswordAndDomainsAreListed() throws Exception {
		// The login answer is the text true or false in an out element, so a wrong password still
		// gives a 200 reply rather than a fault.
		assertEquals(List.of("true"), call("LoginInSystem", "<s:in0>admin</s:in0><s:in1>enhydra</s:in1>", "out"));
		assertEquals(List.of("false"), call("LoginInSystem", "<s:in0>admin</s:in0><s:in1>wrong</s:in1>", "out"));
		assertEquals(List.of("true"), call("LoginInSystemWithDomain",
				"<s:in0>admin</s:in0><s:in1>enhydra</s:in1><s:in2>Plus Workflow</s:in2>", "out"));
		// GetAllDomains takes no parameters, and only its response element is checked, not any
		// domain names.
		HttpResponse<String> domains = soap("GetAllDomains", "");
		assertEquals(200, domains.statusCode(), domains.body());
		assertTrue(domains.body().contains("GetAllDomainsResponse"), domains.body());
	}

	@Test
	void theWsdlNamesTheOperations() throws Exception {
		HttpResponse<String> wsdl = get("/services/ReleaseService.wsdl");
		assertEquals(200, wsdl.statusCode());
		// The last check requires the WSDL to carry the service address built from the same base
		// URL the test used to fetch it.
		assertTrue(wsdl.body().contains("<wsdl:operation name=\"SaveDocumentInArchiveBase64\">")
				&& wsdl.body().contains("name=\"ReleaseServicePortType\"") && wsdl.body().contains(baseUrl + "/services/ReleaseService"),
				wsdl.body());
	}

	@Test
	void aProcessIsStartedWithItsVariables() throws Exception {
		// The package id is unique to this test, and the process definition id is that id plus
		// _process.
		String packageId = loadOrder();
		List<String> definitions = call("GetProcessDefsForUser", "<s:in0>admin</s:in0>", "string");
		assertTrue(definitions.contains(packageId + "_process") && definitions.contains("Order process"), definitions.toString());
		List<String> taskDefinitions = call("GetTaskDefsForUser", "<s:in0>admin</s:in0><s:in1>" + packageId + "_process</s:in1>", "string");
		assertTrue(taskDefinitions.contains("register") && taskDefinitions.contains("Approve order"), taskDefinitions.toString());
		assertEquals(packageId, call("GetPackageId", "<s:in0>" + packageId + "_process</s:in0>", "out").get(0));

		// Variables go in as name=value strings inside in3. CreateProcess answers 0, and the
		// engine's process context is then read to confirm that customer holds the passed value.
		assertEquals(List.of("0"), call("CreateProcess", "<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>"
				+ packageId + "_process</s:in2><s:in3><s:string>customer=ACME</s:string></s:in3>", "out"));
		String processId = processOf(packageId);
		assertEquals("ACME", Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId)
				.process_context().get("customer"));
		List<String> tasks = call("GetTasksForUser", "<s:in0>admin</s:in0>", "string");
		// A task entry begins with the process id and a semicolon and ends with the activity name,
		// so only its two ends are matched.
		assertTrue(tasks.stream().anyMatch(t -> t.startsWith(processId + ";") && t.endsWith(";Register order")), tasks.toString());
	}

	@Test
	void taskDefinitionsGiveTheListsOfTheirFields() throws Exception {
		String packageId = XpdlRepository.uniqueId("th_taskdef");
		XpdlRepository.put(home, "taskdef.xpdl", "th_taskdef", packageId, packageId + ".xpdl");
		Shark.getInstance().getAdminInterface().getPackageAdministration()
				.openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		String process = "<s:in0>admin</s:in0><s:in1>" + packageId + "_process</s:in1>";

		// Each GetTaskDef reply is parsed twice, once for id elements and once for string
		// elements: note gives one id and no strings, while choose gives two ids and the strings
		// S, M and L.
		assertEquals(List.of("customer"), call("GetTaskDef", process + "<s:in2>note</s:in2>", "id"));
		assertEquals(List.of(), call("GetTaskDef", process + "<s:in2>note</s:in2>", "string"));
		assertEquals(List.of("customer", "size"), call("GetTaskDef", process + "<s:in2>choose</s:in2>", "id"));
		assertEquals(List.of("S", "M", "L"), call("GetTaskDef", process + "<s:in2>choose</s:in2>", "string"));
	}

	@Test
	void theTestOperationsStartAProcessAndReadItsState() throws Exception {
		String packageId = loadOrder();
		// Unlike CreateProcess, testingCreateProcess returns the new process id itself, and the
		// database lookup must agree with it.
		String processId = call("testingCreateProcess", "<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>"
				+ packageId + "_process</s:in2><s:in3><s:string>customer=Test</s:string></s:in3>", "out").get(0);
		assertEquals(processId, processOf(packageId));
		assertEquals(List.of("open.running"), call("testingGetProcessState",
				"<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>" + processId + "</s:in2>", "out"));
		assertEquals(List.of("register;approve;;EOL;"), call("testingGetConditions",
				"<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>" + packageId + "_process</s:in2>", "out"));

		// The id is trimmed because call keeps element text verbatim, including any surrounding
		// whitespace.
		String activityId = call("testingGetActivityID", "<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>"
				+ processId + "</s:in2>", "out").get(0).trim();
		assertEquals(List.of("open.running"), call("testingGetActivityState", "<s:in0>admin</s:in0><s:in1>" + packageId
				+ "</s:in1><s:in2>" + processId + "</s:in2><s:in3>" + activityId + "</s:in3>", "out"));
		// Accepting register with amount=5 answers 0, and the activity rows then show register
		// closed.completed and approve open, so the process has moved on.
		assertEquals(List.of("0"), call("testingAcceptActivity", "<s:in0>admin</s:in0><s:in1>" + packageId + "</s:in1><s:in2>"
				+ packageId + "_process</s:in2><s:in3>" + processId + "</s:in3><s:in4>" + activityId
				+ "</s:in4><s:in5><s:string>amount=5</s:string></s:in5>", "out"));
		List<String> activities = OpenTasks.activities(processId);
		assertTrue(activities.contains(activityId + "|register|closed.completed") && activities.stream()
				.anyMatch(a -> a.contains("|approve|open.")), activities.toString());
	}

	@Test
	void aDocumentIsUploadedAndIndexed() throws Exception {
		DocumentClass documentClass = documentClass();
		// The class built by documentClass has exactly one index, so the first one from the
		// iterator is the number index.
		Long indexId = documentClass.getIndexes().iterator().next().getId();
		List<String> classes = call("GetArchiveDocClass", "<s:in0>admin</s:in0>", "string");
		assertTrue(classes.contains(documentClass.getId() + ";" + documentClass.getName()), classes.toString());

		// Indexes are listed as id;name, while GetIndexesMetaData lists name;type, here
		// number;string for the text index.
		assertEquals(List.of(indexId + ";number"), call("GetArchiveDocClassIndecies", "<s:in0>admin</s:in0><s:in1>"
				+ documentClass.getId() + "</s:in1>", "string"));
		assertTrue(call("GetIndexesMetaData", "", "string").contains("number;string"));

		String content = Base64.getEncoder().encodeToString("invoice".getBytes(StandardCharsets.UTF_8));
		// The content is sent base64 encoded in in7, with in6 left empty.
		String fileId = call("SaveDocumentInArchiveBase64", "<s:in0>admin</s:in0><s:in1>" + documentClass.getId()
				+ "</s:in1><s:in2>C:\\scans\\invoice.txt</s:in2><s:in3>7</s:in3><s:in4>1</s:in4><s:in5>scan</s:in5><s:in6></s:in6><s:in7>"
				+ content + "</s:in7>", "out").get(0);
		assertTrue(Integer.parseInt(fileId) > 0, fileId);
		String part = Base64.getEncoder().encodeToString("-2".getBytes(StandardCharsets.UTF_8));
		// Appending a part to the stored file echoes its id back. An unknown id answers -1 instead
		// of raising a fault.
		assertEquals(List.of(fileId), call("SaveDocumentInArchiveBase64Part", "<s:in0>" + fileId + "</s:in0><s:in1>" + part + "</s:in1>", "out"));
		assertEquals(List.of("-1"), call("SaveDocumentInArchiveBase64Part", "<s:in0>999999999</s:in0><s:in1>" + part + "</s:in1>", "out"));
		// Index values are sent as id;value strings, and 0 means they were stored.
		assertEquals(List.of("0"), call("SaveIndeciesInArchive", "<s:in0>admin</s:in0><s:in1>" + documentClass.getId()
				+ "</s:in1><s:in2>" + fileId + "</s:in2><s:in3><s:string>" + indexId + ";FV/1/2024</s:string></s:in3>", "out"));
		// Each index has its own column in the class's index table, named idx000 followed by the
		// index id, so index id 12 is column idx00012; the row is looked up by fileid.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select idx000" + indexId + " from "
				+ DocumentClassDao.getIndexTableName(documentClass.getId()) + " where fileid = ?")) {
			ps.setLong(1, Long.parseLong(fileId));
			try (ResultSet rows = ps.executeQuery()) {
				assertTrue(rows.next());
				assertEquals("FV/1/2024", rows.getString(1));
			}
		}
		// Indexing an unknown file id answers -1 rather than failing the HTTP call.
		assertEquals(List.of("-1"), call("SaveIndeciesInArchive", "<s:in0>admin</s:in0><s:in1>" + documentClass.getId()
				+ "</s:in1><s:in2>999999999</s:in2><s:in3><s:string>" + indexId + ";x</s:string></s:in3>", "out"));
	}

	/**
	 * Has XpdlRepository place order.xpdl in the home xpdl folder under a fresh unique id, opens
	 * that file in the engine, and returns the id.
	 */
	private static String loadOrder() throws Exception {
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		Shark.getInstance().getAdminInterface().getPackageAdministration()
				.openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		return packageId;
	}

	/**
	 * Joins processes to their definitions by package id. The asserts fail on zero rows and on
	 * more than one, so callers depend on one process per fresh package.
	 */
	private static String processOf(String packageId) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select p.id from processes p "
				+ "join processdefinitions d on d.objectid = p.processdefinition where d.packageid = ?")) {
			ps.setString(1, packageId);
			try (ResultSet rows = ps.executeQuery()) {
				assertTrue(rows.next(), "no process of " + packageId);
				String id = rows.getString(1);
				assertFalse(rows.next());
				return id;
			}
		}
	}

	/** A document class with one text index, on a device in the test's home directory. */
	private static DocumentClass documentClass() throws Exception {
		// The nanoTime suffix keeps the device, directory and class names unique against rows left
		// by earlier tests.
		String name = "soap" + System.nanoTime();
		ArchiveStorageService storage = SpringContext.getBean(ArchiveStorageService.class);
		Device device = new Device();
		device.setDeviceName(name);
		device.setDevicePath(Files.createDirectories(home.resolve(name)).toString());
		device.setDeviceSize(1_000_000L);
		storage.createDevice(device);
		Directory directory = new Directory();
		directory.setDirectoryName(name);
		directory.setDirectorySize(100_000L);
		directory.setDirectoryThreshold(90L);
		// The directory is tied to the device read back by name after it is created, not to the
		// object built above.
		directory.setDevice(storage.getDevice(name));
		storage.createDirectory(directory);
		DocumentClassService service = SpringContext.getBean(DocumentClassService.class);
		DocumentClass documentClass = new DocumentClass();
		documentClass.setName(name);
		documentClass.setDirectory(directory);
		Long id = service.createDocumentClass(documentClass);
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName("number");
		index.setType(IndexType.STRING);
		service.addIndexToDocumentClass(id, index);
		// The class is reloaded by id with indexes requested, so the caller can read its index
		// list.
		return service.get(id, "indexes");
	}

	/** The texts of the named elements of the response to the operation, which must succeed. */
	private List<String> call(String operation, String parameters, String element) throws Exception {
		HttpResponse<String> response = soap(operation, parameters);
		assertEquals(200, response.statusCode(), response.body());
		List<String> values = new ArrayList<>();
		// Captures only leaf elements, with an optional prefix and attributes. For
		// <ns2:out>true</ns2:out> it captures true. For <out><s:string>x</s:string></out> the out
		// element yields nothing, because its text must run straight to a closing tag.
		// Self-closing elements are never captured.
		Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + "(?: [^>]*)?>([^<]*)</").matcher(response.body());
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		assertNotNull(values);
		return values;
	}

	private HttpResponse<String> soap(String operation, String parameters) throws Exception {
		// A SOAP 1.1 envelope whose body holds only the operation element, with the parameter
		// elements passed in already written with the s prefix.
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"" + NS + "\">"
				+ "<soapenv:Body><s:" + operation + ">" + parameters + "</s:" + operation + "></soapenv:Body></soapenv:Envelope>";
		// SOAP 1.1 over HTTP expects a SOAPAction header, so an empty quoted one is sent together
		// with the text/xml content type.
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/services/ReleaseService"))
				.header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
