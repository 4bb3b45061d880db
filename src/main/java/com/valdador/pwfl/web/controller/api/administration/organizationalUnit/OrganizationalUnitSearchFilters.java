/*
 * Holds the optional search criteria that Spring binds from request parameters through the setters
 * for the controller's search and export handlers. Each field is null when its parameter is
 * absent. The controller passes them as-is to StructureService and turns nulls into "" only for
 * the search audit.
 */
package com.valdador.pwfl.web.controller.api.administration.organizationalUnit;

public class OrganizationalUnitSearchFilters {
	
	private String name;
	private String symbol;
	/**
	 * The higher-unit and director pairs are combined into single "name - symbol" values in the
	 * search audit.
	 */
	private String highOuName;
	private String highOuSymbol;
	private String directorName;
	private String directorSymbol;
	
	
	public String getName() {
		return name;
	}
	public String getSymbol() {
		return symbol;
	}
	public String getHighOuName() {
		return highOuName;
	}
	public String getHighOuSymbol() {
		return highOuSymbol;
	}
	public String getDirectorName() {
		return directorName;
	}
	public String getDirectorSymbol() {
		return directorSymbol;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public void setSymbol(final String symbol) {
		this.symbol = symbol;
	}
	public void setHighOuName(final String highOuName) {
		this.highOuName = highOuName;
	}
	public void setHighOuSymbol(final String highOuSymbol) {
		this.highOuSymbol = highOuSymbol;
	}
	public void setDirectorName(final String directorName) {
		this.directorName = directorName;
	}
	public void setDirectorSymbol(final String directorSymbol) {
		this.directorSymbol = directorSymbol;
	}
	
}
