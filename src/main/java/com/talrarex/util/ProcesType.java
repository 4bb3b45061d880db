package com.talrarex.util;

/**
 * A process definition as offered in search forms and lists: its id and name, the package it belongs to and
 * the header data of that package.
 */
public class ProcesType {

	private String sProcTypeName;
	private String sProcTypeId;
	private String sPackageId;
	private String sDescription;
	private String sVersion;
	private String sAuthor;
	private String sAccessLevel;

	public ProcesType(String sProcTypeName, String sProcTypeId) {
		this.sProcTypeName = sProcTypeName;
		this.sProcTypeId = sProcTypeId;
	}

	public String getSProcTypeName() {
		return sProcTypeName;
	}

	public String getSProcTypeId() {
		return sProcTypeId;
	}

	public String getSPackageId() {
		return sPackageId;
	}

	public void setSPackageId(String sPackageId) {
		this.sPackageId = sPackageId;
	}

	public String getSDescription() {
		return sDescription;
	}

	public void setSDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public String getSVersion() {
		return sVersion;
	}

	public void setSVersion(String sVersion) {
		this.sVersion = sVersion;
	}

	public String getSAuthor() {
		return sAuthor;
	}

	public void setSAuthor(String sAuthor) {
		this.sAuthor = sAuthor;
	}

	public String getSAccessLevel() {
		return sAccessLevel;
	}

	public void setSAccessLevel(String sAccessLevel) {
		this.sAccessLevel = sAccessLevel;
	}
}
