package com.valdador.pwfl.archive;

/**
 * Who may detach a document from a task: the default rule, always, or only where it was added.
 */
public enum DocumentDetachProtectionTypes {
	DEFAULT("default", "detach"),
	ALWAYS("always", "detachAlways"),
	ONLY_ADDED_HERE("onlyAddedHere", "detachOnlyAddedHere");

	private final String type;

	private final String rightSubPath;

	DocumentDetachProtectionTypes(String type, String rightSubPath) {
		this.type = type;
		this.rightSubPath = rightSubPath;
	}

	/** Last part of the right System.Archive.DocClasses.<id>.<subPath> that grants this. */
	public String getRightSubPath() {
		return rightSubPath;
	}

	public String getType() {
		return type;
	}
}
