package com.valdador.pwfl.workflow.form.datachooser;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.datasource.ColoursDataSource;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.util.SpringContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Test data for the form tests: a running process of the test package form/chooser.xpdl, whose first activity
 * ("pick") is open and assigned to the user who started it, and the data source th_colours_ds its chooser reads.
 */
public final class ChooserTasks {

	public static final String DATA_SOURCE = "th_colours_ds";
	public static final Path XPDL = Paths.get("src/test/resources/form/chooser.xpdl");

	private ChooserTasks() {
	}

	/** The package text with a fresh package id; the process definition id is that id + "_process". */
	public static String xpdl(String packageId) throws Exception {
		return new String(Files.readAllBytes(XPDL), StandardCharsets.UTF_8).replace("th_chooser", packageId);
	}

	/** Loads a fresh copy of the chooser package into the engine and starts its process as the requester. */
	public static String startChooser(Path home, String requester) throws Exception {
		colours();
		String packageId = XpdlRepository.uniqueId("th_chooser");
		Path repository = Files.createDirectories(home.resolve("xpdl"));
		Files.write(repository.resolve(packageId + ".xpdl"), xpdl(packageId).getBytes(StandardCharsets.UTF_8));
		Shark shark = Shark.getInstance();
		shark.getAdminInterface().getPackageAdministration().openPkg(repository.resolve(packageId + ".xpdl").toString());
		SharkConnection connection = shark.getSharkConnection();
		connection.connect(requester, "", "", null);
		WfProcess process = connection.createProcess(packageId, packageId + "_process");
		process.start();
		return process.key();
	}

	/** The declaration th_colours_ds of the test type ColoursDataSource (all colours), made once. */
	public static void colours() {
		DataSourceService service = SpringContext.getBean(DataSourceService.class);
		if (service.getDeclaration(DATA_SOURCE) == null) {
			DataSourceDeclaration declaration = new DataSourceDeclaration();
			declaration.setId(DATA_SOURCE);
			declaration.setName("Colours");
			declaration.setType(ColoursDataSource.ID);
			declaration.setParametersJson("{}");
			service.addDeclaration(declaration);
		}
	}
}
