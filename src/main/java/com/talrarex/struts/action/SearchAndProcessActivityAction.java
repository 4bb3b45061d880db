/*
 * Handles a user's request to open their pending work item in a named workflow process, and
 * prepares everything the task page shows. It looks up the user's assignments for that process
 * name in the workflow database tables and loads them through the Shark execution API. It then
 * picks the first one whose activity either has no IP_ADDRESS extended attribute or lists the
 * caller's address. The chosen activity is started if not yet accepted, and its extended
 * attributes decide which process variables, messages, part conditions and attached files are
 * gathered. Results go into the session and request, and the method forwards to a task, no-task or
 * bad-login view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProcSearchByNameBeanForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.PartDescription;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.util.SharkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Holds no instance fields; all per-request data lives in locals, the session and the request.
 */
public class SearchAndProcessActivityAction extends Action
{
	public static Logger log = Logger.getLogger(SearchAndProcessActivityAction.class);

	/**
	 * Returns badLogin when there is no session or no username in it, Dc_notasks when no
	 * assignment is found or none fits the caller's address, and Dc_task otherwise; errors during
	 * the assignment query are logged and rethrown.
	 */
	public ActionForward execute( ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception
	{
		log.debug("******************************SearchAndProcessActivityAction********************");
		I18N oMessage = new I18N(request);
		ProcSearchByNameBeanForm procSearchBeanForm = (ProcSearchByNameBeanForm) form;
		WfActivity wfActivity = null;
		WfProcess wfProcess = null;
		// Name of the process variable holding per-activity part lists as comma-separated entries,
		// each a tab-separated activity name followed by descriptions.
		String sProperPartsVar = "ProperParts";
		// Maps an activity name to its split ProperParts entry, with index 0 being the name
		// itself.
		HashMap mapProperParts = new HashMap();
		// procIds and assgIds are filled in step from the same result rows, so index z of each
		// belongs to one assignment.
		ArrayList procIds = new ArrayList();
		ArrayList assgIds = new ArrayList();

		String sSearchValue = procSearchBeanForm.getProcName();

		log.debug("SearchValue:"+sSearchValue);
		// getSession(false) does not create a session for a caller who has none, so such a caller
		// ends at the badLogin forward.
		HttpSession session = request.getSession( false );

		if( session != null && session.getAttribute("username") != null)
		{
			String sUserName = (String)session.getAttribute( "username" );
			log.debug("Start searchProcess");
			ExecutionAdministration executionAdmin = SharkUtils.createExecutionAdministration(sUserName);

			WfAssignment currentAssignment = null;
			Connection con = null;
			PreparedStatement st = null;
			try
			{
				con = DBManagement.ConnectToDB();
				if(!con.isClosed())
				{
					log.debug("Successfully connected to postgres server using TCP/IP...");
				}
				ResultSet rs = null;
				// Joins processes to assignments on the process id and keeps only rows for this
				// user and an exact process name; both values are bound as parameters.
				String sQuerry = "select processes.id as procid, processes.name, assignmentstable.activityid as assgid, assignmentstable.activityprocessid, assignmentstable.resourceid, assignmentstable.isaccepted from processes, assignmentstable where processes.id = assignmentstable.activityprocessid and assignmentstable.resourceid = ? and processes.name = ?";
				st = con.prepareStatement(sQuerry);
				st.setString(1, sUserName);
				st.setString(2, sSearchValue);
				rs = st.executeQuery();
				log.debug(sQuerry);
				// Extract data from result set
				while (rs.next())
				{
					// Retrieve by column name
				   String assgid = rs.getString("assgid");
				   String procid = rs.getString("procid");
				   procIds.add(procid);
				   assgIds.add(assgid);
				   log.debug("assgid:" + assgid + "    procid:" + procid);
				}
			} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Rethrowing after logging aborts the action, while the finally block below
					// still closes the statement and connection.
					throw e;
			}
			finally
			{
				// A failure closing the statement is only logged, so the connection is still
				// released after it.
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch (SQLException sqle)
					{
						log.error(sqle.getMessage(), sqle);
					}
				}
				DBManagement.CloseConnection(con);
			}
			// Each assignment is fetched through the execution API using the process id and
			// activity id stored at the same index.
			WfAssignment[] assignments = new WfAssignment[assgIds.size()];
			for (int z = 0; z < assgIds.size(); z++)//fill assignments array
			{
					String assgid = (String)assgIds.get(z);
				   String procid = (String)procIds.get(z);
				   assignments[z] = executionAdmin.getAssignment(procid,assgid,sUserName);
			}
			log.debug("searchActivity OK:" + assignments.length);
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sUserName);
			String sCode="";
			String activityId = "";
			String activityName = "";
			String processKey = "";
			String sAssgName="";
			PartDescription[] partsDescr = null;
			String sRequestIPAddr = request.getRemoteAddr();
			log.debug("iRequestIPAddr:" + sRequestIPAddr);
			// bFind marks that an assignment was chosen; bSpFind marks that a candidate passed the
			// name check, which separates the two no-task outcomes below.
			boolean bFind=false;
			boolean bSpFind= false;
			log.debug("OK3");
			// Stops at the first usable assignment; because wfActivity and wfProcess are
			// reassigned on each pass, after the loop they hold the pair of the chosen assignment,
			// or of the last one tried when none was chosen.
			for ( int i=0;  i < assignments.length && bFind == false; i++ )
			{
				activityId = (String)assgIds.get(i);
				processKey = (String)procIds.get(i);
				log.debug("activityId:" + activityId + " processKey:"+ processKey);
				wfActivity = executionAdmin.getActivity( processKey, activityId );
				wfProcess = executionAdmin.getProcess( processKey );
				log.debug("OK55");
					bSpFind= false;
					activityName = wfActivity.name();
					sAssgName = sSearchValue;
					sAssgName = sAssgName.trim();
					log.debug("Nazwa procesu: |"+ sAssgName + "|Szukany proces:|"+ sSearchValue +"|");
					// sAssgName is the trimmed search value, so this holds only when the search
					// value has no leading or trailing whitespace; otherwise the candidate is
					// skipped without setting bSpFind.
					if (sSearchValue.compareToIgnoreCase(sAssgName) == 0)
					{
						if (bFind == true)
							break;
						log.debug("OK6");

						log.debug("OK7");
						bSpFind= true;
						boolean bIpFind = false;
						log.debug("Sprawdzam czy zadanie <"+ activityName + "> moze byc wykonane na komuterze uzytkownika.");
						// Extended attributes are read as rows with the name in column 0 and the
						// value in column 1.
						String[][] ValName = adminMisc.getActivitiesExtendedAttributeNameValuePairs(processKey, activityId);
						for (int j=0; j < ValName.length && bFind == false; j++)
						{
							if (ValName[j][0].compareToIgnoreCase("IP_ADDRESS") == 0)
							{
								bIpFind = true;
								log.debug("Sprawdzam zadanie:" + activityId);
								String sIPAddresses = ValName[j][1];
								// The attribute value is a comma-separated address list split
								// without trimming, so for a value such as "A,B" a caller at A or
								// B matches, while "A, B" matches A but not B.
								String[] sIPAddress = sIPAddresses.split(",");
								for (int z=0; z < sIPAddress.length; z++)
								{
									log.debug("sIPAddress:"+sIPAddresses+" iRequestIPAddr:"+sRequestIPAddr);
									// Setting the CheckIPAdress context init parameter to FALSE
									// makes the first listed address match at once, so the address
									// check no longer filters.
									String sCheckIP = request.getSession().getServletContext().getInitParameter("CheckIPAdress");
									if (sIPAddress[z].compareToIgnoreCase(sRequestIPAddr) == 0 || sCheckIP.compareToIgnoreCase("FALSE") == 0)
									{
										log.debug("activityName"+activityName);
										log.debug("processName"+sAssgName);
										log.debug("Znalazłem zadanie dla tego komputera: IP:"+sIPAddress[z]+"activityId: "+activityId+" processKey: "+processKey);
										currentAssignment = (WfAssignment)assignments[i];
										bFind = true;
										// activityId and processKey go to the session for later
										// requests; sPartTask TRUE records that the choice passed
										// an address check.
										session.setAttribute("activityId", activityId);
										session.setAttribute("processKey", processKey);
										session.setAttribute("sPartTask", "TRUE");
										log.debug("break");
										break;
									}
								}
							}
						}

						// An activity with no IP_ADDRESS attribute is accepted from any computer
						// and flagged with sPartTask FALSE; one whose attribute listed no matching
						// address falls through to the next candidate.
						if (bIpFind == false)
						{
							log.debug("Znalazłem zadanie dla tego komputera: IP nie jest sprawdzany");
							currentAssignment = (WfAssignment)assignments[i];
							session.setAttribute("activityId", activityId);
							session.setAttribute("processKey", processKey);
							bFind = true;
							session.setAttribute("sPartTask", "FALSE");
							break;
						}
					}
			}

			// No candidates at all, or none passing the name check, means no process by that name
			// for this user.
			if (bFind == false  && bSpFind == false)
			{
				log.debug("Brak procesu o nazwie:"+sSearchValue);
				return mapping.findForward( "Dc_notasks" );
			}
			// Candidates passed the name check, but every one was tied to other addresses.
			if (bFind == false  && bSpFind == true)
			{
				log.debug("Brak zadań dla tego komputera: IP:"+sRequestIPAddr);
				return mapping.findForward( "Dc_notasks" );
			}

				log.debug("zmieniam stan");
				WfActivity currentActivity = (WfActivity)wfActivity;
				// Only an assignment not yet accepted moves its activity to open.running; an
				// accepted one is left in its current state.
				if (currentAssignment.get_accepted_status() == false)
				{
					log.debug("zmieniam stan na OPEN");
					currentActivity.change_state("open.running");
				}
				log.debug("Uzupełnienie informacji DataFields dla danego typu procesu:");

				String sMgrName = wfProcess.manager().name();
				// The manager name is turned into the process definition id, which then serves as
				// the image name and as the key for the definition inside the package.
				sMgrName = adminMisc.getProcessMgrProcDefId(sMgrName);
				log.debug("Maneger Name:"+ sMgrName);
				String sDTMgrName = "DT"+sMgrName;
				String sImageName = sMgrName;
				String sActvDefId = adminMisc.getActivityDefinitionId(processKey,activityId);
				WorkflowProcess wrkProcess;
				log.debug("Odczytuje zmienną"+sDTMgrName);
					DataFields datFileds = (DataFields) session.getAttribute("sDTMgrName");
					org.enhydra.shark.xpdl.elements.Package pack=SharkFunctions.getPackageManager().getPackageByWfProcess(wfProcess);


					// With nothing in the session, the data field declarations come from the
					// workflow process definition of this id in the package of the running
					// process; if the package has no such definition, datFileds stays null.
					if (datFileds == null)
					{
						log.debug("try wrkProcess");
		 				wrkProcess = pack.getWorkflowProcess(sMgrName);
						log.debug("wrkProcess");
						if (wrkProcess != null)
						{
							datFileds = wrkProcess.getDataFields();
							log.debug("sActvDefId:"+sActvDefId);
						}
					} else
					{
							log.debug("Zapamętuje zmienną"+sDTMgrName);
							session.setAttribute(sDTMgrName,datFileds);
							wrkProcess = pack.getWorkflowProcess(sMgrName);

					}
				//Odczytuje id podłączonych plików
				String sName = "DocIds";				//Nazwa zmiennej w której trzymamy ID podłączonych plików
				log.debug("Odczytuje wartosc dla zmiennej: "+sName);
				String []sDocIds = null;
				String VarDocValue="";
				boolean isDocId=false;
				int iDocLenght=0;
				try{
				Object objDoc;
					// DocIds is a comma-separated list of attached file ids; if reading it fails,
					// for example when the variable is absent and toString is called on null,
					// isDocId stays false and no slots are reserved for files.
					objDoc = currentActivity.process_context().get( sName );
					VarDocValue = objDoc.toString();
					log.debug("Odczytana wartosc:"+VarDocValue);
					sDocIds = VarDocValue.split(",");
					isDocId=true;
					// An empty DocIds value still splits into one element, so one slot is
					// reserved; the file loop below skips it by checking for an empty value.
					iDocLenght = sDocIds.length;

				} catch (Exception ex)
				{
					log.debug("Brak zmiennej DocIds w liscie zmiennych", ex);
				}
				String []sTask;	// Lista list zmiennych
				String []sPart ;	// Decrypcja części stanu
				Object objPartVar;
					// Example: a tab-separated entry Check, part A, part B and an entry Weld, X
					// joined by a comma give the map entries Check to [Check, part A, part B] and
					// Weld to [Weld, X]; lookups by activity name are case-sensitive.
					objPartVar = currentActivity.process_context().get( sProperPartsVar );
					if (objPartVar != null)
					{
					String sParts = objPartVar.toString();
					log.debug("sParts:"+sParts);
					if (sParts.compareToIgnoreCase("") != 0)
					{
						sTask = sParts.split(",");
						for (int p=0; p<sTask.length; p++)
						{
							log.debug("1sTask["+p+"]:"+sTask[p]);
							sPart = sTask[p].split("\t");
							log.debug("part:"+sPart[0]+"-activityName:"+activityName);
							if (sPart.length > 0 && sPart[0].compareToIgnoreCase(activityName)==0)
							{
							   log.debug("part len:"+sPart.length);
							   log.debug("part:"+sPart[0]);

							}
							// Every entry is stored under its first field, so a later entry with
							// the same activity name replaces an earlier one.
							mapProperParts.put(sPart[0],sPart);
						}
					}
					}

				 String[][] ValName = adminMisc.getActivitiesExtendedAttributeNameValuePairs(processKey, activityId);
				 // Each extended attribute adds at most one entry, since the name checks below
				 // exclude each other, and each DocIds element adds at most one more, so this size
				 // bounds iNr; slots left unused stay null.
				 ActivityVariable[] activityVar = new ActivityVariable[ValName.length + iDocLenght ];
				 int iNr = 0;
				 Map procContext = currentActivity.process_context();
				 for (int i=0; i < ValName.length; i++)
				 {
					log.debug("Val0:"+ValName[i][0]);
					// View, update and reassignment attributes each become one variable entry
					// whose value is read from the process context.
					if (ValName[i][0].compareToIgnoreCase("VariableToProcess_VIEW") == 0 ||
					    ValName[i][0].compareToIgnoreCase("VariableToProcess_UPDATE") == 0 ||
					    ValName[i][0].compareToIgnoreCase("AssignToNewPerformer") == 0
						)
					{
						VariableListForm wfForm = new VariableListForm();
						activityVar[iNr] = new ActivityVariable();
						activityVar[iNr].m_sVariableName = ValName[i][0];
						//Jeżeli istnieją opisy uzupełnij zmienną opis
						sPart = (String[])mapProperParts.get(activityName);
						// Descriptions for the current activity are picked by position iNr + 1 in its
						// ProperParts entry. Index 0 of that entry holds the activity name itself.
						if (sPart != null  && sPart.length > iNr + 1)
						{
							log.debug("iNr:"+iNr);
							log.debug("sPart:"+sPart[iNr + 1]);
							activityVar[iNr].m_sDescription =sPart[iNr + 1];
						}
						// Every value column names a process variable; when there is more than
						// one, the name and value of the last column are the ones kept.
						for (int j=1; j < ValName[i].length; j++)
						{
							activityVar[iNr].m_sVariableValue = ValName[i][j];

							log.debug("Odczytuje wartosc dla zmiennej: "+ValName[i][j]);
							Object obj;
								 obj = procContext.get( ValName[i][j] );
								 String VarValue = obj.toString();
							wfForm.VarValue = VarValue;
							log.debug("Name:"+ValName[i][j]+"- VarVal"+j+":"+wfForm.VarValue);
							// Type, list values and validation rules come from the data field
							// declaration with the same id; a variable without one keeps only its
							// name, description and value.
							DataField dataField = datFileds.getDataField(ValName[i][j]);

							if (dataField != null)
							{
								log.debug("Nazwa zmiennej: "+ activityVar[iNr].m_sVariableViewName);
								activityVar[iNr].m_sVariableViewName = dataField.getName();
								DataType dtType = dataField.getDataType();
								String sType = dtType.getDataTypes().getBasicType().getType().toString();
								log.debug("Typ: "+sType);
								activityVar[iNr].m_sVariableType = sType;
								// Boolean values are shown as the localized TAK or NIE text, with
								// true or on in any case counting as TAK; the process variable
								// itself is not changed.
								if (sType.compareToIgnoreCase ("BOOLEAN") == 0)
								{
									if (VarValue.compareToIgnoreCase ("true") == 0 || VarValue.compareToIgnoreCase ("on") == 0)
									{
										log.debug("BOOL tak");

										wfForm.VarValue = oMessage.getString("TAK");
									} else
									{
										log.debug("BOOL nie");
										wfForm.VarValue = oMessage.getString("NIE");
									}
								}else
								{
									log.debug("nie BOOL");
								}
								ExtendedAttributes extAttr = dataField.getExtendedAttributes();
								if (extAttr != null)
								{
									if (extAttr.containsElement("VALUES"))
									{
										ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("VALUES");
										String sValues = ea.getVValue();
										// VALUES holds the choices one per line, which turns the
										// variable into a list for the page.
										String sVal[] = sValues.split("\n");
										activityVar[iNr].m_sValueList = sVal;
										activityVar[iNr].m_bIsList = true;
									}
									if (extAttr.containsElement("SUBTYPE"))
									{
										ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("SUBTYPE");
										String sValues = ea.getVValue();
										activityVar[iNr].m_sSubType = sValues;
									}
									if (extAttr.containsElement("REQUIREMENT"))
									{
										ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("REQUIREMENT");
										String sValues = ea.getVValue();
										activityVar[iNr].m_sRequire = sValues;
									}
									if (extAttr.containsElement("REG_EXPRESSION"))
									{
										ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("REG_EXPRESSION");
										String sValues = ea.getVValue();
										activityVar[iNr].m_sRegExpression = sValues;
									}
								}
							}
						}
						activityVar[iNr].setVariableListForm(wfForm);
						iNr++;
					}
					// SET_TASKNAME and SET_DEFAULT pass their attribute value through unchanged as
					// an entry for the page.
					if (ValName[i][0].compareToIgnoreCase("SET_TASKNAME") == 0 ||
						ValName[i][0].compareToIgnoreCase("SET_DEFAULT") == 0
							)
					{
						activityVar[iNr] = new ActivityVariable();
						activityVar[iNr].m_sVariableName = ValName[i][0];
						activityVar[iNr].m_sVariableValue = ValName[i][1];
						log.debug("Znalazłem: "+ValName[i][0]+ " wartość:"+ValName[i][1]);
						iNr++;
					}
					// The attribute value names a process variable; an empty value hides the
					// message, and any other value is stored as Message to be shown.
					if (ValName[i][0].compareToIgnoreCase("MESSAGE_VARIABLE") == 0)
					{

						log.debug("Odczytuje wartosc dla zmiennej: "+ValName[i][1]);
						Object obj;
							 obj = currentActivity.process_context().get( ValName[i][1] );
						String MessageVar = obj.toString();
						if (MessageVar.compareToIgnoreCase("") == 0)
						{
							session.setAttribute("ShowMessage", "FALSE" );
						}else
						{
							session.setAttribute("ShowMessage", "TRUE" );
							session.setAttribute("Message", MessageVar);
						}
						log.debug("MESSAGE_VARIABLE: "+ValName[i][1]);
					}
					if (ValName[i][0].compareToIgnoreCase("Condition") == 0)
					{
						String sText = ValName[i][1];
						session.setAttribute("CONDITIONTEXT",sText );

						log.debug("Odczytana zmienna:"+sText);
						String []sVariables = null;
						String []sConst=null;
						String []sVariables2=null;
						String sDestVariable;
						String sTrueVal;
						String sFalseVal;
						String[] sElements = sText.split("\n");
						int iVal=0;
						// Parsing happens only when the text has more than six lines and starts
						// with if; an AND line shifts the last three fields down by one.
						if (sElements.length > 6  && sElements[0].compareToIgnoreCase ("if") == 0)
						{
							sVariables = sElements[1].split(",");
							sConst = sElements[3].split(",");//--- Lista
							if (sElements[4].compareToIgnoreCase ("AND") == 0)
							{
								iVal = 1;
								sVariables2 = sElements[5].split(",");
							}
							sDestVariable = sElements[5+iVal];
							sTrueVal=sElements[6+iVal];
							sFalseVal=sElements[7+iVal];
						}

						Object objVar;
						// The part list is the first of the second variables, or of the variables
						// when there is no "AND" line.
						objVar = procContext.get((sVariables2 != null ? sVariables2 : sVariables)[0]);
						Object oEquivalents = procContext.get("Equivalents");
						String sEquivalents = (String)oEquivalents ;
						String sASPartList1 = (String)objVar;
						log.debug("ASParts:"+sASPartList1);
						// The part list holds tab-separated triples of code, description and
						// German description; for example S1, d1, g1, S2, d2, g2 gives parts S1
						// and S2, and the k + 2 bound ignores an incomplete trailing triple.
						String []saASPartList = sASPartList1.split("\t");//--- Aktualny status dla podzespołu

						Vector sASPartList = new Vector();//--- Wektor dla podzespołu
						HashMap sASDescPartList= new HashMap();//---  Wektor description dla podzespołu
						HashMap sASGermanDescPartList = new HashMap();//---  Wektor description dla podzespołu

						for (int k=0; k + 2 < saASPartList.length; k+=3)
						{
							sASPartList.add(saASPartList[k]);
							sASDescPartList.put(saASPartList[k],saASPartList[k+1]);
							sASGermanDescPartList.put(saASPartList[k],saASPartList[k+2]);

						}
						ArrayList sMyList = new ArrayList();

						// sConstOK keeps, in constant order, each constant that matches a listed
						// part code ignoring case; a repeated constant appears once per repeat.
						for (int k = 0; k<sConst.length; k++)
						{
							for (int j=0; j < sASPartList.size(); j++)
							{
								if (sConst[k].compareToIgnoreCase((String)sASPartList.elementAt(j))==0)
								{
									sMyList.add(sConst[k]);
									break;
								}
							}
						}
						String []sConstOK = new String[sMyList.toArray().length];
						for (int k = 0; k<sMyList.toArray().length; k++)
						{
							sConstOK[k] = (String)sMyList.toArray()[k];
						}
						// Equivalents is a tab table with one line per part: column 0 is the part
						// code and the remaining columns are its alternative codes.
						Map mEquivalents = new HashMap();
						if (sEquivalents.length() > 0)
						{
							String []saLine = sEquivalents.split("\n"); //---linie
							for (int k=0; k < saLine.length; k++)
							{
								String []saTab = saLine[k].split("\t"); //--- kolumny
								Vector vTemp = new Vector();
								for (int l=1; l < saTab.length; l++)
								{
									vTemp.add(saTab[l]);
								}
								mEquivalents.put(saTab[0], vTemp);
							}
						}
						// sAddParts becomes an entry in the ProperParts format: the activity name
						// followed by each matched code, tab-separated.
						String sAddParts = activityName;
						partsDescr= new PartDescription[sConstOK.length];

						// sCode builds a condition text in which the literal word quote surrounds
						// each matched code and each of its equivalents.
						sCode = "if (";//(sCmdText==quoteS69quote) || (sCmdText==quoteS7quote || sCmdText==quoteS7/1quote)) { return true }  else {return false };";
						for (int j=0; j < sConstOK.length; j++)
						{
							partsDescr[j] = new PartDescription();
							String sNames = sConstOK[j];

							partsDescr[j].setM_sDescription((String)sASDescPartList.get(sConstOK[j]));
							partsDescr[j].setM_sGermanDescription((String)sASGermanDescPartList.get(sConstOK[j]));


							sAddParts += "\t"+sConstOK[j];
							boolean bEmpty = true;
							sCode += "(sCmdText==quote"+sConstOK[j]+"quote) || ";
							if (mEquivalents.containsKey(sConstOK[j].trim()))
							{
								Vector vTemp = (Vector)mEquivalents.get(sConstOK[j].trim());
								for (int k=0; k < vTemp.size(); k++)
								{
									if (bEmpty == false)
									{
										log.debug("bEmpty==false");
										sNames +=", ";
									}else
									{
										bEmpty=false;
										log.debug("bEmpty==true");
										sNames +=" (";
									}
									sNames +=vTemp.elementAt(k)+"";
									sCode += "(sCmdText==quote"+vTemp.elementAt(k)+"quote) || ";
								}
								sNames += ")";
							}
							partsDescr[j].setM_sName(sNames);
						}
						// Trace: with S7 matched and equivalent S7/1, the loop leaves if
						// ((sCmdText==quoteS7quote) || (sCmdText==quoteS7/1quote) || , and cutting
						// four characters removes the trailing separator before the closing text
						// is added; with no matches only the four characters of if ( remain, so
						// the cut gives an empty string and the else branch keeps sCode empty.
						sCode = sCode.substring(0,sCode.length() - 4);
						if (sCode.compareToIgnoreCase("") != 0)
						{
							sCode +=")";
							sCode += " { return true }  else {return false }";
							log.debug("JS1 code:"+sCode+"|");
						}else
						{
							sCode="";
							log.debug("Brak części do sprawdzenie, JS1 code pusty:");
						}
					//Aktualizacja zmiennej ProperParts
					if (mapProperParts.containsKey(activityName) == false)
					{
						objPartVar = currentActivity.process_context().get( sProperPartsVar );
						if (objPartVar != null)
						{
							String sParts = objPartVar.toString();
							log.debug("Old parts:"+sParts);
							if (sParts.compareToIgnoreCase("") != 0)
								sParts += ","+sAddParts;// --> Dodanie nowego podzespołu do listy
							else
								sParts = sAddParts;
							log.debug("New parts:"+sParts);
							//Uaktualnienie ProperParts.
							try{
								log.debug("odczyt zmiennej:"+sProperPartsVar);
								Object c = procContext.get( sProperPartsVar );

								// Putting into a separate empty map means set_result receives
								// only ProperParts, so this call writes that one variable back and
								// leaves the other process variables as they are.
								Map procResult = new HashMap();
								c = sParts;
								log.debug("Zmienna "+sProperPartsVar + ":"+(String)c);
								procResult.put( sProperPartsVar, c );
								log.debug("set_process_context");
								currentActivity.set_result(procResult);
							} catch (Exception e)
							{
								log.error(e.getMessage(), e);
							}
							}
						}
					}
				}
				// Each attached file found by id adds a DocLink entry whose value is DocIds plus
				// the element index, such as DocIds0 for the first id, with the file id as the
				// form value; ids with no file are skipped but still use up their index.
				if (isDocId == true)
				{
					log.debug("Odczytuje id podłączonych plików");
					for (int i=0; i<sDocIds.length && VarDocValue.compareTo("")!= 0; i++)
					{
						FilesManager fileManager = new FilesManager();
						log.debug("Pobieram info o pliku o ID:"+sDocIds[i]);
						// A non-numeric id makes the Long constructor throw NumberFormatException,
						// which is not caught here.
						Files file = fileManager.GetFile(new Long(sDocIds[i]));
						if (file != null)
						{
							VariableListForm wfForm = new VariableListForm();
							activityVar[iNr] = new ActivityVariable();
							activityVar[iNr].m_sVariableName = "DocLink";
							Integer i1 = new Integer(i);
							activityVar[iNr].m_sVariableValue = sName.concat(i1.toString());
							log.debug("Zmienna OK:"+ activityVar[iNr].m_sVariableValue);
							activityVar[iNr].m_sSize = file.getSize().toString();
							activityVar[iNr].m_sOwner = file.getUploader();
							activityVar[iNr].m_sDate = file.getDate().toLocaleString();
							activityVar[iNr].m_sDescription = file.getDescription();
							activityVar[iNr].m_sVariableViewName = file.getName();

							 wfForm.VarValue = file.getId().toString();// ID pliku
							activityVar[iNr].setVariableListForm(wfForm);
							iNr++;
						}
					}
				}
				log.debug("ok3");
				// The log argument, including the Shark connection it creates, is evaluated even
				// when debug logging is off.
				log.debug("OK Activity2:"+activityId+" przekazane dalej " + SharkUtils.createSharkConnection(sUserName).getResourceObject().resource_key());
				long time = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(processKey, activityId);
				short inaccuracyHigh = 0;
				short timeZoneOffset = 0;
				// The activity creation time is wrapped with zero inaccuracy and zero time zone
				// offset only so it can be rendered as a locale-formatted timestamp.
				UtcT ts = new UtcT(time, 0, inaccuracyHigh, timeZoneOffset);
				String sTime = ts.getTimestamp().toLocaleString();
				// partsDescr and jsCode stay null and empty unless a Condition attribute was
				// processed, and wfForm may end with null slots.
				request.setAttribute ("activityName", activityName);
				request.setAttribute ("processName", sAssgName);
				request.setAttribute ("processDescr", wfProcess.description());
				request.setAttribute ("activityStartTime", sTime);
				request.setAttribute ("userName", sRealName);
				request.setAttribute ("imageName", sImageName);
				request.setAttribute ("partsDescr", partsDescr);
				request.setAttribute ("wfForm", activityVar);
				request.setAttribute ("jsCode", sCode);
				log.debug("END");
				return mapping.findForward( "Dc_task" );

		} else {
			return mapping.findForward( "badLogin" );
		}
	}
}
