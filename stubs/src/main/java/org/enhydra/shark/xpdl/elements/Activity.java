// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

public class Activity extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String performer;
	private final String kind;
	private final String subFlowId;
	private final String joinType;
	private final String splitType;
	private final ExtendedAttributes extendedAttributes;

	Activity(Element element) {
		this.id = Dom.attr(element, "Id");
		this.name = Dom.attr(element, "Name");
		this.description = Dom.childText(element, "Description");
		this.performer = Dom.childText(element, "Performer");
		Element implementation = Dom.child(element, "Implementation");
		Element subFlow = Dom.child(implementation, "SubFlow");
		if (Dom.child(element, "Route") != null) {
			this.kind = "Route";
		} else if (Dom.child(element, "BlockActivity") != null) {
			this.kind = "BlockActivity";
		} else if (subFlow != null) {
			this.kind = "SubFlow";
		} else if (Dom.child(implementation, "Tool") != null) {
			this.kind = "Tool";
		} else {
			this.kind = "No";
		}
		this.subFlowId = Dom.attr(subFlow, "Id");
		Element restriction = Dom.child(Dom.child(element, "TransitionRestrictions"), "TransitionRestriction");
		this.joinType = Dom.attr(Dom.child(restriction, "Join"), "Type");
		this.splitType = Dom.attr(Dom.child(restriction, "Split"), "Type");
		this.extendedAttributes = new ExtendedAttributes(element);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The Id of the performer participant, or "" when the activity has none. */
	public String getPerformer() {
		return performer;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}

	/** What the activity does: Route, No (a manual task), Tool, SubFlow or BlockActivity. */
	public String getImplementationType() {
		return kind;
	}

	/** The Id of the process a SubFlow activity starts, or "". */
	public String getSubFlowId() {
		return subFlowId;
	}

	/** AND, XOR or "" (no join restriction). */
	public String getJoinType() {
		return joinType;
	}

	/** AND, XOR or "" (no split restriction). */
	public String getSplitType() {
		return splitType;
	}
}
