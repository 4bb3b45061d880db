// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

public class WorkflowProcess extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final Package pack;
	private final String name;
	private final String accessLevel;
	private final ProcessHeader processHeader;
	private final RedefinableHeader redefinableHeader;
	private final DataFields dataFields;
	private final Participants participants;
	private final Activities activities;
	private final Transitions transitions;
	private final ExtendedAttributes extendedAttributes;

	WorkflowProcess(Package pack, Element element) {
		this.pack = pack;
		this.id = Dom.attr(element, "Id");
		this.name = Dom.attr(element, "Name");
		this.accessLevel = Dom.attr(element, "AccessLevel");
		this.processHeader = new ProcessHeader(element);
		this.redefinableHeader = new RedefinableHeader(element);
		this.dataFields = new DataFields(element);
		this.participants = new Participants(element);
		this.activities = new Activities(element);
		this.transitions = new Transitions(element);
		this.extendedAttributes = new ExtendedAttributes(element);
	}

	public String getName() {
		return name;
	}

	public String getAccessLevel() {
		return accessLevel;
	}

	public ProcessHeader getProcessHeader() {
		return processHeader;
	}

	public RedefinableHeader getRedefinableHeader() {
		return redefinableHeader;
	}

	public DataFields getDataFields() {
		return dataFields;
	}

	/** A field of this process, else of its package, else null. */
	public DataField getDataField(String id) {
		DataField field = dataFields.getDataField(id);
		return field != null ? field : pack.getDataFields().getDataField(id);
	}

	/**
	 * Every variable the process can use, by Id: the package fields first, then the process
	 * fields, which override package fields of the same Id. The order is stable.
	 */
	public Map<String, DataField> getAllVariables() {
		Map<String, DataField> all = new LinkedHashMap<>();
		for (DataField field : pack.getDataFields().toElements()) {
			all.put(field.getId(), field);
		}
		for (DataField field : dataFields.toElements()) {
			all.put(field.getId(), field);
		}
		return all;
	}

	public Participants getParticipants() {
		return participants;
	}

	public Activities getActivities() {
		return activities;
	}

	public Activity getActivity(String id) {
		return activities.getActivity(id);
	}

	public Transitions getTransitions() {
		return transitions;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}
}
