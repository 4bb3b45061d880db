/*
 * Builds the operation panel page for the logged-in user: it loads the elements of the panel
 * returned by getFirstOperationPanelForUser, fills in live counts for counted elements, translates
 * their labels and hands the list to the view. execute checks the session, then for each counted
 * "myview" element calls GetUserSearchViewSize, and for each counted "task" element uses the
 * number of activities assigned to the user. GetUserSearchViewSize rebuilds an advanced-search
 * form array from a saved view's variables and asks the database how many results that search
 * gives. Fixed search fields take positions 0 to 19, and the variables of a chosen process
 * definition are appended from position 20. If counting a view throws, its count becomes the
 * translated "n_a" text.
 */
package com.talrarex.struts.action.operationPanel;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowOperationPanelElementsViewAction extends Action{
    public static Logger log = Logger.getLogger( ShowOperationPanelElementsViewAction.class);
    
    /**
     * Read once from the Spring context when the class loads; it supplies the configured length of
     * the search form array built in GetUserSearchViewSize.
     */
    private static SystemPropertiesBean systemPropertiesBean = SpringContext.getBean( SystemPropertiesBean.class );
    
    /**
     * Forwards to "welcome" when there is no session or no "username" in it; otherwise fills the
     * request with the panel name, the element list and the active tab, and forwards to
     * "showOperationPanelView".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Passing false means no new session is created, so a visitor without one goes straight to
        // the welcome forward.
        HttpSession session = request.getSession( false);
    	if(session!=null && session.getAttribute("username")!=null)
        {
    		I18N i18n = new I18N( request);
    		I18NCustom customi18n = new I18NCustom(request);

    		String sUserName = (String) session.getAttribute("username");
    		ArrayList<OperationPanelView> alOperationPanelParams = null;

    		// Stays empty when the user has no panel, and the empty id is what
    		// GetAllOperationPanelView then receives.
    		String sPanelId = "";

    		DBManagement dbm = new DBManagement();
    		OperationPanelTable operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(sUserName);
    		if(operationPanelTable!=null)
    		{
    			sPanelId = operationPanelTable.getId().toString();
    		}

    		alOperationPanelParams = OperationPanelView.GetAllOperationPanelView(request,sPanelId);

    		Iterator<OperationPanelView> iterator = alOperationPanelParams.iterator();
    		while (iterator.hasNext()) 
    		{
    			OperationPanelView operationPanelView = iterator.next();
    			// Only elements flagged as counted get a count; the translation steps below run
    			// for every element either way.
    			if(operationPanelView!=null && operationPanelView.getIsCounted())
    			{
    				if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
    				{
    					String sViewId = operationPanelView.getParams();
    					UserSearchViewTable usv = dbm.getUserSearchView(sViewId);
    					if(usv!=null)
    						log.info(" Obliczamy ilosc elementow w danym widoku o id = " +sViewId + " nazwa = " + usv.getViewName());

    					// Any exception while counting, including a search position beyond the
    					// configured form size, shows the translated "n_a" text instead of failing
    					// the whole page.
    					try
    					{
    						int iSize = ShowOperationPanelElementsViewAction.GetUserSearchViewSize(sViewId,sUserName);
    						operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
    					}
    					catch (Exception e) 
    					{
    						operationPanelView.setElementCount(i18n.getString("n_a"));
    					}
    				}
    				if(operationPanelView.getElementType().compareToIgnoreCase("task")==0)
    				{
    					// The task count does not depend on the element's params; it is the number
    					// of activities assigned to the current user.
    					int iSize = ActivityMisc.countActivitiesAssignedToUser(sUserName);

    					operationPanelView.setElementCount(Integer.valueOf(iSize).toString());
    				}
    			}

    			//W kazdym przypadku rowniez uwzgledniamy t. ze moze byc o tym inna nazwa .. wiec ustawiamy
    			if(operationPanelView.getElementType().compareToIgnoreCase("myview")==0)
    			{
    				// The stored element name is used as a key into the custom translations, so
    				// the displayed label comes from that bundle rather than the raw name.
    				operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
    				
    				String sViewId = operationPanelView.getParams();
    				// Looked up again here because this branch also runs for myview elements that
    				// are not counted; with no matching view the element view name is left as
    				// loaded.
    				UserSearchViewTable usv = dbm.getUserSearchView(sViewId);
    				if(usv!=null)
    				{
    					operationPanelView.setElementViewName(customi18n.getString(usv.getViewDescr()));
    				}

    			}
    			
				// Document class elements keep both their name and view name as custom translation
				// keys and have them replaced by the translated text.
				if(operationPanelView.getElementType().compareToIgnoreCase("docclass")==0)
				{
					operationPanelView.setName(customi18n.getString(operationPanelView.getName()));
					operationPanelView.setElementViewName(customi18n.getString(operationPanelView.getElementViewName()));
				}
    		}

    		// Null is stored when the user has no panel.
    		request.setAttribute("operationPanelName", operationPanelTable != null ? operationPanelTable.getName() : null);
    		request.setAttribute("alOperationPanelParams", alOperationPanelParams);
    		request.setAttribute("activeTab", "ShowOperationPanelElementsView.do");

    		return mapping.findForward("showOperationPanelView");
        }
        else
        {
            return mapping.findForward("welcome");
        }
    }

    /**
     * Turns the saved search view into an array of AdvanceVariableForm, one slot per search field
     * position, and returns the row count that getSizeAdavanceProcessSearch gives for that array
     * and user.
     */
    public static int GetUserSearchViewSize(String sViewId, String sUserName) 
    {
    	I18N oMessage = new I18N(LocaleContextHolder.getLocale());

    	DBManagement dbm = new DBManagement();
    	ArrayList<AdvanceSearchVariableTable> alAdvanceSearchVariable = dbm.GetAllAdvanceSearchVariableInView(sViewId);

    	String sProcDefId = "";
    	WorkflowProcess wp = null;
    	
    	// First free position after the fixed template fields 0 to 19; it grows by one for each
    	// process variable added when a procDefId row is met.
    	int iStartVarNr = 20;
    	// Counts the view rows that were placed into the form array.
    	int iLicznik = 0;

    	AdvanceVariableForm[] searchVariable = null;
    	// Every position used below, fixed or appended, must be smaller than this configured size,
    	// or the array access throws.
    	searchVariable = new AdvanceVariableForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()];

    	HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();       // klucz, pozycja w formularzu
    	HashMap<String, String> hmVariablesViewName = new HashMap<String, String>(); // klucz, nazwa wyswietlana w widoku
    	HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();     // klucz, typ zmiennej
    	HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();  // klucz, pod typ zmiennej
    	HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();  // klucz, wartosci w liscie na stronie
    	HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();    // klucz, klucz kotrzy bedzie idzie po wybraniu danej wartosci z listy
    	
    	// Fixed template positions; a view row whose name is not a key here is skipped.
    	hmVariables.put("processType", 0);
    	hmVariables.put("procName", 1);
    	hmVariables.put("procDescr", 2);
    	hmVariables.put("procInitiator", 3);
    	hmVariables.put("procStateSelect", 4);
    	hmVariables.put("realizationPercent", 5);
    	hmVariables.put("procStart", 6);
    	hmVariables.put("procFinish", 7);
    	hmVariables.put("processDeadline", 8);
    	hmVariables.put("taskName", 9);
    	hmVariables.put("taskStateSelect", 10);
    	hmVariables.put("taskUser", 11);
    	hmVariables.put("taskStart", 12);
    	hmVariables.put("taskFinish", 13);
    	hmVariables.put("taskDeadline", 14);
    	hmVariables.put("onlyActiveTask", 15);
    	hmVariables.put("onlyLoggedUserTask", 16);
    	hmVariables.put("procDefId", 17);
    	hmVariables.put("taskDeadlineName", 18);
    	hmVariables.put("resultsInOneRow", 19);
    	
    	// nazwy wyswietlane zmiennych
    	hmVariablesViewName.put("processType", oMessage.getString("Typ_procesu"));
    	hmVariablesViewName.put("procName", oMessage.getString("Nazwa_procesu"));
    	hmVariablesViewName.put("procDescr", oMessage.getString("Opis_procesu"));
    	hmVariablesViewName.put("procInitiator", oMessage.getString("Inicjator"));
    	hmVariablesViewName.put("procStateSelect", oMessage.getString("Status_procesu"));
    	hmVariablesViewName.put("realizationPercent", oMessage.getString("Procent_realizacji"));
    	hmVariablesViewName.put("procStart", oMessage.getString("Data_rozpoczecia"));
    	hmVariablesViewName.put("procFinish", oMessage.getString("Data_zakonczenia"));
    	hmVariablesViewName.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
    	hmVariablesViewName.put("taskName", oMessage.getString("Nazwa_zadania"));
    	hmVariablesViewName.put("taskStateSelect", oMessage.getString("Status_zadania"));
    	hmVariablesViewName.put("taskUser", oMessage.getString("Uzytkownik"));
    	hmVariablesViewName.put("taskStart", oMessage.getString("Data_rozpoczecia"));
    	hmVariablesViewName.put("taskFinish", oMessage.getString("Data_zakonczenia"));
    	hmVariablesViewName.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
    	hmVariablesViewName.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
    	hmVariablesViewName.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
    	hmVariablesViewName.put("procDefId", oMessage.getString("n_a"));
    	hmVariablesViewName.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
    	hmVariablesViewName.put("resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));
    	
    	// typy zmiennych
    	hmVariablesTypes.put("processType", "STRING");
    	hmVariablesTypes.put("procName", "STRING");
    	hmVariablesTypes.put("procDescr", "STRING");
    	hmVariablesTypes.put("procInitiator", "STRING");
    	hmVariablesTypes.put("procStateSelect", "STRING");
    	hmVariablesTypes.put("realizationPercent", "STRING");
    	hmVariablesTypes.put("procStart", "DATE");
    	hmVariablesTypes.put("procFinish", "DATE");
    	hmVariablesTypes.put("processDeadline", "INTEGER");
    	hmVariablesTypes.put("taskName", "STRING");
    	hmVariablesTypes.put("taskStateSelect", "STRING");
    	hmVariablesTypes.put("taskUser", "STRING");
    	hmVariablesTypes.put("taskStart", "DATE");
    	hmVariablesTypes.put("taskFinish", "DATE");
    	hmVariablesTypes.put("taskDeadline", "INTEGER");
    	hmVariablesTypes.put("procDefId", "STRING");
    	hmVariablesTypes.put("taskDeadlineName", "STRING");
    	hmVariablesTypes.put("resultsInOneRow", "STRING");

    	// podtypy zmiennych
    	hmVariablesSubTypes.put("procStateSelect", "LISTBOX");

    	// najpierw tworzymy sobie liste tych "sztywnych" zmiennych ktore wystepuja w przy wybraniu ogolnym w widoku
    	for(int i=0;i<alAdvanceSearchVariable.size();i++)
    	{
    		// Rows are handled in list order, which matters because process variables only become
    		// known names after the procDefId row has been processed.
    		AdvanceSearchVariableTable advSearchVariable = alAdvanceSearchVariable.get(i);
    		if(advSearchVariable.isExtra()==false) // take all but not "extra" elements (from advance search window)
    		{
    			String sName = advSearchVariable.getName();
    			// Rows with a null or empty name are ignored.
    			if(sName!=null && sName.compareToIgnoreCase("")!=0)
    			{
    				String variableViewName = "";
    				String variableType = "";
    				String variableSubType = "";

    				Integer oIntObj = hmVariables.get(sName);
    				if(oIntObj!=null)
    				{
    					// dodajemy tylko te, ktore mieszcza sie w szablonie
    					int iPos = oIntObj.intValue();

    					if(sName.compareToIgnoreCase("procDefId")==0) 
    					{
    						// mamy wybrany id definicji procesu, zatem musimy tutaj tez zwroci informacje o polach formularza
    						// w danym procesie ktorych nie ma w szablonie po wybraniu definicji (wybrany uzytkownik, czyli moje zadania)
    						String sValue = advSearchVariable.getValue();
    						// The process definition is fetched even when the value is empty, and
    						// the result is used for every later row in the loop.
    						sProcDefId = sValue;
    						wp = SharkFunctions.getWorkflowProcessByDefId(sProcDefId);

    						if(sValue!=null && sValue.compareToIgnoreCase("")!=0) 
    						{
    							ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
    							ArrayList alVariables = processVariableHelper.getVariablesForProcess(sValue);

    							for(int p=0;p<alVariables.size();p++)
    							{
    								ActivityVariable actVar = (ActivityVariable) alVariables.get(p);
    								if(actVar!=null) 	
    								{
    									// Process variables are appended after the template, so
    									// with three variables they get positions 20, 21 and 22
    									// and iStartVarNr ends at 23.
    									hmVariables.put(actVar.getM_sVariableName(),iStartVarNr); // dodajemu do naszej listy widocznych w formularzu zmiennych i zmienna ktora wybral okreslony id definicji
    									iStartVarNr++;
    								}
    							}
    						}
    					}

    					// searchs field object
    					if(searchVariable[iPos]==null) searchVariable[iPos] = new AdvanceVariableForm(); // bedcy wzornikiem do rysowania wyszukiwania
    					// Counted for every placed row, including the procDefId row itself.
    					iLicznik++;

    					String sVariableName = advSearchVariable.getName();
    					if(wp!=null) 
    					{
    						// Only rows after the procDefId row can find a data field here; the
    						// data field's name, basic type and extended attributes then override
    						// the template values.
    						DataField dataField = wp.getDataField(sVariableName);
    						if(dataField!=null)
    						{
    							variableViewName = dataField.getName();
    							ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
    							DataType dtType = dataField.getDataType();
    							variableType = dtType.getDataTypes().getBasicType().getType().toString();
    							
    							if(variableExtendedAttributes.containsElement("SUBTYPE"))
    							{
    								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
    								variableSubType = ea.getVValue();
    							}
    							
    							if(variableExtendedAttributes.containsElement("VALUES"))
    							{
    								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
    								String sValues = ea.getVValue();
    								// The VALUES attribute holds one list entry per line.
    								String sVal[] = sValues.split("\n");
    								//Patrzymy czy nie mamy przypadkiem sabtype values
    								if((sValues.indexOf('<')==0)&&(sValues.indexOf('>')==sValues.length()-1))
    								{
    									// A value that starts with '<' and whose first '>' is its
    									// last character is not treated as a list, and the subtype
    									// is cleared.
    									variableSubType = "";   
        							}
    								else //subtype list
    								{
    									// Otherwise the lines serve both as displayed values and
    									// as keys.
    									hmVariablesListValues.put(sVariableName,sVal);
    									hmVariablesListKeys.put(sVariableName,sVal);
    								}
    							}
    							
    							hmVariablesSubTypes.put(sVariableName,variableSubType);
    						}
    					}
    					// An empty type from the data field leaves the template type in place.
    					if(variableType.compareToIgnoreCase("")!=0)
    					{
    						hmVariablesTypes.put(sVariableName,variableType);
    					}

    					// A data field name replaces the display name; without one the template
    					// display name is used, which is null for appended variables that have no
    					// data field.
    					if(variableViewName.compareToIgnoreCase("")!=0)
    					{
    						hmVariablesViewName.put(sVariableName,variableViewName);
    					}
    					else
    					{
    						variableViewName = hmVariablesViewName.get(sVariableName);
    					}

    					// Copies the saved row settings (values, position, active flag, sort and
    					// case options) into the slot for this field.
    					searchVariable[iPos].setName(sVariableName);
    					searchVariable[iPos].setViewname(variableViewName);
    					searchVariable[iPos].setValue(advSearchVariable.getValue());
    					searchVariable[iPos].setValue2(advSearchVariable.getValue2());
    					searchVariable[iPos].setPosition(advSearchVariable.getPosition());
    					searchVariable[iPos].setActive(advSearchVariable.getActive());
    					searchVariable[iPos].setSortType(advSearchVariable.getSortType());
    					searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
    				}
    			}
    		}
    	}

    	// musimy to teraz dostosowac do zmiennych procesowych .. aby wywalic je z listy wyszukiwania
    	if(iLicznik!=iStartVarNr)
    	{
    		// When the number of placed rows differs from iStartVarNr, every empty slot below
    		// iStartVarNr gets a placeholder named with the translated "n_a". Example: with rows
    		// procName, procDefId and one of three process variables, iLicznik is 3 and
    		// iStartVarNr is 23, so slots 0, 2 to 16, 18, 19, 21 and 22 get placeholders.
    		String sVariableName = "";
    		for(int t=0;t<iStartVarNr;t++)
    		{
    			if(searchVariable[t]==null)
    			{
    				searchVariable[t] = new AdvanceVariableForm();
    				sVariableName = oMessage.getString("n_a");
    				searchVariable[t].setName(sVariableName);
    			}
    		}
    	}

    	// Slots at or above iStartVarNr stay null in the array passed to the count query.
    	return dbm.getSizeAdavanceProcessSearch(searchVariable,sUserName);
        
    }

}
