package com.valdador.pwfl.administration.archive;

/**
 * Level of a right on a document class; subPath is the node below System.Archive.DocClasses.<id>.
 */
public enum DocumentClassRightType {
	READ("read"),
	MODIFY("modify"),
	DELETE("delete");

	public final String subPath;

	DocumentClassRightType(String subPath) {
		this.subPath = subPath;
	}
}
