package com.valdador.pwfl.transaction;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.standin.Tx;

/**
 * An engine transaction that also queues program entities made during it (for example documents
 * attached to an activity of a process the transaction has not committed yet). The queued entities
 * are saved with Hibernate right after the engine transaction commits and dropped on rollback.
 */
public class ExtendedSharkTransaction extends Tx {

	private final List<Object> entities = new ArrayList<>();

	public void addEntity(Object entity) {
		entities.add(entity);
	}

	/** The queued entities of the type, in the order they were added; a new list each time. */
	public <T> List<T> getEntities(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Object entity : entities) {
			if (type.isInstance(entity)) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	List<Object> getAllEntities() {
		return entities;
	}
}
