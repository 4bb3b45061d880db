package com.talrarex.util;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.xpdl.SharkOverwriteUtil;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.context.annotation.Lazy;

/**
 * Starts the workflow engine once, when the Spring context starts: installs the program's package
 * cache into the engine (SharkOverwriteUtil, before the engine classes load), configures the engine
 * on the program's database and reads the stored XPDL packages into the cache.
 */
@Component
@Lazy(false)
public class SharkEngineStarter {

	private static final Logger log = LoggerFactory.getLogger(SharkEngineStarter.class);

	private static final String SHARK_USERNAME = "admin";

	@Autowired
	private Config config;

	@PostConstruct
	public void start() throws Exception {
		patchEngine();
		Properties properties = new Properties();
		SharkDatabaseProperties.init(properties, config.getDatabaseProperties().getConfig());
		properties.setProperty("SchedulerToolAgent.sharkUsername", SHARK_USERNAME);
		Shark.configure(properties);
		if (!XpdlPackageManager.XPDL_REPOSITORY.isDirectory() && !XpdlPackageManager.XPDL_REPOSITORY.mkdirs()) {
			log.warn("Cannot create the XPDL repository {}", XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
		}
		Shark.getInstance().getAdminInterface().getPackageAdministration().refreshXPDLCache();
		log.info("Workflow engine started, XPDL repository {}", XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH);
	}

	/**
	 * Rewrites the engine classes before their first use. Needs the JVM option
	 * --add-opens java.base/java.lang=ALL-UNNAMED on Java 9 and later. Without the patches the engine
	 * runs on its own package cache and XpdlPackageManager refuses to work.
	 */
	private static void patchEngine() {
		// The patched classes are defined in the context class loader: make it the loader of the program's classes.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(SharkEngineStarter.class.getClassLoader());
		try {
			SharkOverwriteUtil.overwriteXmlInterfaceConstructor(SharkEngineStarter.class);
			SharkOverwriteUtil.overwriteSharkEngineManagerInit(SharkEngineStarter.class);
			SharkOverwriteUtil.overwriteSharkUtilities(SharkEngineStarter.class);
		} catch (Exception | LinkageError e) {
			log.error("Cannot install the program's package cache into the workflow engine (are its classes loaded already,"
					+ " or is --add-opens java.base/java.lang=ALL-UNNAMED missing?)", e);
			throw new IllegalStateException("Cannot install the program's package cache into the workflow engine", e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
