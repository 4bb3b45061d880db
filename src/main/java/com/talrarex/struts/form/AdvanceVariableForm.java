/*
 * Holds one advanced-search variable as a Struts form bean. It carries a name, a display name, one
 * or two values, sort type, position, active and upper-case flags, a search mode and two filter
 * flags. Every field is a string except the search mode. A bean starts empty for Struts to fill
 * through its setters, or is copied from an AdvanceSearchVariableTable row or a
 * ReportVariableForm. The search mode is kept as a SearchMode constant but reaches pages as text,
 * through getSearchMode and setSearchMode.
 */
package com.talrarex.struts.form;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class AdvanceVariableForm extends org.apache.struts.action.ActionForm {
    
    /**
     * Read once from the system properties when the class loads, then narrowed from long to int
     * with intValue.
     */
    public static int CONST_INT_ADVANCE_FORM_SIZE = SystemProperties.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue();
    
    private String name;
    private String viewname;
    private String value;
    private String value2;
    private String sortType;
    private String position;
    private String active;
    private String upperCase;
    private SearchMode searchMode;
    private String showFilter;
    private String disableFilter;
    
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    // Returning null tells Struts that no validation errors were found, so every submission
    // reaches the action unchecked.
    return null;
    }
    
    public AdvanceVariableForm() {
    }
    
    /**
     * Copies a stored row's settings; the show and disable filter flags are not copied and stay
     * null.
     */
    public AdvanceVariableForm(AdvanceSearchVariableTable asvt){
        this.name = asvt.getName();
        // The display name starts as a copy of the name; concatenating with an empty string turns
        // a null name into the text "null" rather than null.
        this.viewname = this.name + "";
        this.value = asvt.getValue();
        this.value2 = asvt.getValue2();
        this.sortType = asvt.getSortType();
        this.position = asvt.getPosition();
        this.active = asvt.getActive();
        this.upperCase = asvt.getUppercase();
        this.searchMode = asvt.getSearchMode();
    }
    
    /**
     * Copies the shared fields from a report variable; upper case, search mode and both filter
     * flags stay unset, so getSearchMode on the result returns an empty string.
     */
    public AdvanceVariableForm(ReportVariableForm r){
        this.name = r.getName();
        this.viewname = r.getViewname();
        this.value = r.getValue();
        this.value2 = r.getValue2();
        this.sortType = r.getSortType();
        this.position = r.getPosition();
        this.active = r.getActive();
    }
    
    /**
     * Left empty, so Struts clears nothing before populating, and any field missing from the
     * request keeps its previous value.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
       
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getValue2() {
        return this.value2;
    }
    
    public void setValue2(String value2) {
        this.value2 = value2;
    }
    
    public String getSortType() {
        return this.sortType;
    }
    
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
    
    public String getPosition() {
        return this.position;
    }
    
    public void setPosition(String position) {
        this.position = position;
    }
    
    public String getActive() {
        return this.active;
    }
    
    public void setActive(String active) {
        this.active = active;
    }
    
    /**
     * @return the viewname
     */
    public String getViewname() {
        return viewname;
    }
    
    /**
     * @param viewname the viewname to set
     */
    public void setViewname(String viewname) {
        this.viewname = viewname;
    }
    
    public String getUpperCase() {
        return upperCase;
    }
    
    public void setUpperCase(String upperCase) {
        this.upperCase = upperCase;
    }
    
    /**
     * @return the searchMode
     */
    public String getSearchMode() {
        // Gives the constant's name, or an empty string when no mode is set, so pages never
        // receive null.
        return searchMode == null ? "" : searchMode.name();
    }
    
    /**
     * @param searchMode the searchMode to set
     */
    public void setSearchMode(String searchMode) {
        // Stores whatever SearchMode.getEnum makes of the text; getSearchMode later reports it as
        // a constant name.
        this.searchMode = SearchMode.getEnum(searchMode);
    }
    
    public String getShowFilter() {
        return showFilter;
    }
    
    public void setShowFilter(String showFilter) {
        this.showFilter = showFilter;
    }
    
    public String getDisableFilter() {
        return disableFilter;
    }
    
    public void setDisableFilter(String disableFilter) {
        this.disableFilter = disableFilter;
    }
    
    @Override
	public String toString() {
    	// Only the name and the two values are printed; the other fields are left out.
    	return "[name=" + name + ", value=" + value + ", value2=" + value2 + "]";
    }
    
}
