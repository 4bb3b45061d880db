/*
 * Builds the list of variables of a Shark workflow process definition as ActivityVariable objects.
 * For each variable that has a data field it records the name, the basic data type and, from the
 * field's extended attributes, an optional subtype, a list of allowed values and a numeric id,
 * then tags each with the definition id and sorts the list with ActivityVariableComp.
 */
package com.talrarex.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Ma za zadanie pobrać listę zmiennych dla danego procesu z Shark'a 
 * @see org.enhydra.shark.xpdl.elements.ExtendedAttribute
 */
public class ProcessVariableHelper 
{
	public static Logger log = Logger.getLogger(ProcessVariableHelper.class);
	
	
    /**
	 *	Metoda pozwalająca uzyskac liste zmiennych okreslonemu procesowi
	 *	@param sProcDefId ID definicji procesu
	 *  @return zwraca liste z elementami typu ActivityVariable, lista zmiennych
	 */
	public ArrayList<ActivityVariable> getVariablesForProcess(String sProcDefId)
    {	
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcDefId);
        // An unknown definition id gives an empty list rather than null.
        if( wp == null )
        	return new ArrayList<ActivityVariable>();
        
        int iVarSetLength = wp.getAllVariables().size();

        ArrayList<ActivityVariable> list = new ArrayList<ActivityVariable>();
        
        
        for( int y = 0; y < iVarSetLength; y++ )
        {
            // The key set is turned into an array on each pass and read by position; names with no
            // matching data field are skipped below.
            String sVariableName = (String)wp.getAllVariables().keySet().toArray()[y];
            
            DataField dataField = wp.getDataField(sVariableName);
            if (dataField == null)
            {
            	continue;
            }
            ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
            DataType dtType = dataField.getDataType();
            String sType = dtType.getDataTypes().getBasicType().getType().toString();

            ActivityVariable actVar = new ActivityVariable(sVariableName, dataField.getName(), "");
            actVar.m_sVariableType = sType;
            
            ExtendedAttribute ea;

            if( variableExtendedAttributes.containsElement("SUBTYPE") )
            {
            	ea = variableExtendedAttributes.getFirstExtendedAttributeForName( "SUBTYPE" );
            	actVar.m_sSubType			= ea.getVValue();
            }

            if( variableExtendedAttributes.containsElement("VALUES") )
            {
            	ea = variableExtendedAttributes.getFirstExtendedAttributeForName( "VALUES" );
            	String sValues					= ea.getVValue();
            	// Single quotes are escaped with a backslash before splitting on newlines, so the
            	// value a'b, a newline, then c gives the entries a\'b and c.
            	actVar.m_sValueList				= sValues.replaceAll("'", "\\\\'").split("\n");
            	actVar.m_bIsList				= true;
            	
            	// wartosc w postaci <...> nie jest lista
            	if(sValues.indexOf('<')==0 && sValues.indexOf('>')==(sValues.length()-1)){
            		actVar.m_bIsList = false;
            		actVar.m_sSubType = "";
            	}
            }

            if( variableExtendedAttributes.containsElement("ID") )
            {
            	ea = variableExtendedAttributes.getFirstExtendedAttributeForName( "ID" );
            	String sValue					= ea.getVValue();
            	// A non-numeric ID attribute makes the Integer constructor throw
            	// NumberFormatException, which ends the whole call.
            	actVar.iID				= new Integer(sValue);
            }
            
            actVar.setProcDefId(sProcDefId);
            list.add(actVar);
        }
		
        // i na koniec sortujemy tak, zeby były w porządku...
        ActivityVariableComp avc = new ActivityVariableComp();
		list.sort(avc);
		
        return list;
    }

}
