// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of XPDL elements, as the XPDL file lists them.
 */
public class XMLCollection<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final List<T> elements = new ArrayList<>();

	public void add(T element) {
		elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	public T get(int index) {
		return elements.get(index);
	}

	public List<T> toElements() {
		return Collections.unmodifiableList(elements);
	}

	/** The element with this Id, or null. */
	protected T byId(String id) {
		for (T element : elements) {
			if (element instanceof XMLCollectionElement && ((XMLCollectionElement) element).getId() != null
					&& ((XMLCollectionElement) element).getId().equals(id)) {
				return element;
			}
		}
		return null;
	}
}
