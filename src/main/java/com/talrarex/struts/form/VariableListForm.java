/*
 * Carries one search variable's settings as a Struts form bean: value, second value, name, type,
 * subtype, operator, show flag, ID and search mode, all as plain strings, plus a boolean local
 * flag. Each string property is a public field with a matching getter and setter, so it can be
 * read or written directly or through the bean accessors. Unlike AdvanceVariableForm, the search
 * mode stays raw text and is never parsed into a SearchMode.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class VariableListForm extends org.apache.struts.action.ActionForm {
    
    public String VarValue;
    public String VarName;
    public String VarType;
    public String VarSubType;
    public String VarOperator;
    public String VarShow;
    public String VarID;
    public String VarValue2;
    public String searchMode;
    
    /**
     * The only private and the only non-string property, reached only through isLocal and
     * setLocal.
     */
    private boolean local;
    
    /**
     * Left empty, so Struts resets nothing before populating, and fields missing from a request
     * keep their earlier values.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        
    }
    
    public String getVarValue(){
        return VarValue;
    }
    
    public String getVarName(){
        return VarName;
    }
    
    public String getVarType(){
        return VarType;
    }
    
    public String getVarSubType(){
        return VarSubType;
    }
    
    public String getVarOperator(){
        return VarOperator;
    }
    
    public String getVarShow(){
        return VarShow;
    }
    
    public String getVarID(){
        return VarID;
    }
    
    public String getVarValue2(){
        return VarValue2;
    }
    
    public String getSearchMode() {
        return searchMode;
    }
    
    /**
     * @return the local
     */
    public boolean isLocal() {
        return local;
    }
    
    public void setVarValue(String VarValue){
        this.VarValue=VarValue;
    }
    
    public void setVarName(String VarName){
        this.VarName=VarName;
    }
    
    public void setVarType(String VarType){
        this.VarType=VarType;
    }
    
    public void setVarSubType(String VarSubType){
        this.VarSubType=VarSubType;
    }
    
    public void setVarOperator(String VarOperator){
        this.VarOperator=VarOperator;
    }
    
    public void setVarShow(String VarShow){
        this.VarShow=VarShow;
    }
    
    public void setVarID(String VarID){
        this.VarID=VarID;
    }
    
    public void setVarValue2(String VarValue2){
        this.VarValue2=VarValue2;
    }
    
    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }
    
    public void setLocal(boolean local) {
        this.local = local;
    }
    
}
