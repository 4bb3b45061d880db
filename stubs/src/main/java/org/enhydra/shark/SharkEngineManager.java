// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark;

import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.standin.Factory;
import org.enhydra.shark.standin.Repository;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;

/**
 * Holds the engine's parts. init() sets up the package cache; Shark.configure calls it.
 */
public class SharkEngineManager {

	private static final SharkEngineManager INSTANCE = new SharkEngineManager();

	private final ObjectFactory objectFactory = new Factory();
	private final RepositoryPersistenceManager repositoryPersistenceManager = new Repository();
	private XMLInterface xmlInterface;

	public static SharkEngineManager getInstance() {
		return INSTANCE;
	}

	public synchronized void init() {
		xmlInterface = new XMLInterfaceForJDK13();
	}

	public synchronized XMLInterface getXMLInterface() {
		if (xmlInterface == null) {
			init();
		}
		return xmlInterface;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public RepositoryPersistenceManager getRepositoryPersistenceManager() {
		return repositoryPersistenceManager;
	}
}
