/*
 * Struts action that shows the variables of a stored report to a logged-in user. The report is
 * chosen by the "reportId" request parameter. execute first checks the session for a "username".
 * For Jasper reports it copies the report fields into the form and forwards to an edit page. For
 * any other report it has a Report object fill the form's variables, then passes them on as
 * request attributes. execute_old reaches the same page by building label, type and list-option
 * maps by hand and copying stored variable settings from the database into the form's
 * ReportVariableForm array. Each call opens its own DBManagement, and the two methods share no
 * state beyond the static logger.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.springframework.context.i18n.LocaleContextHolder;

public class UseReportVariablesAction extends Action
{
    /**
     * One logger serves every instance and both methods; the debug banner text is the same in
     * each.
     */
    public static Logger log = Logger.getLogger(UseReportVariablesAction.class);
    
    /**
     * Struts 1 builds actions through this no-argument constructor and reuses one instance across
     * concurrent requests, so per-request data lives only in locals, never in fields.
     */
    public UseReportVariablesAction()
    {
        
    }

    /**
     * Routes by report type: Jasper reports go to "showJasperReportEdition" with the form
     * prefilled, any other type goes to "showReportVariable" with variable attributes. A session
     * without "username" goes to "welcome".
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    {
        log.debug("******************************CreateSavedReportAction********************");
        try
        {
            // Passing false means no session is created here, so a first-time visitor with no
            // session falls into the "welcome" branch instead of getting an empty one.
            HttpSession session = request.getSession( false );
            
            if( session==null || session.getAttribute( "username" )==null)
            {
                return mapping.findForward( "welcome" );
            }
            
            // A form that is not a DynaActionForm throws ClassCastException at this cast, which
            // the catch below rethrows.
            DynaActionForm reportDefinitionForm = (DynaActionForm)form;
            
            String userName = (String)session.getAttribute( "username" );
            
            String reportId = request.getParameter( "reportId" );
            
            DBManagement dbm = new DBManagement();
            
            // getReport's result is used without a null check, so an unknown or absent reportId
            // surfaces as an exception from the next line.
            ReportsTable reportTable = dbm.getReport( reportId );
            
            // The null check comes first so that reports without a type skip compareTo; compareTo
            // returning 0 means the type string exactly equals the Jasper constant.
            if( reportTable.getReportType() != null && 
                reportTable.getReportType().compareTo( ReportsTable.REPORT_TYPE_JASPER )==0 )
            {
                // The form property gets the id as a String, while the request attribute set below
                // gets the id object itself.
                reportDefinitionForm.set( "reportId", reportTable.getId().toString() );
                reportDefinitionForm.set( "reportName", reportTable.getReportName() );
                reportDefinitionForm.set( "reportDescr", reportTable.getReportDescr() );
                reportDefinitionForm.set( "reportDefinitionPath", reportTable.getReportDefinitionPath() );
                
                request.setAttribute( "reportId", reportTable.getId() );
                
                return mapping.findForward( "showJasperReportEdition" );
            }
              
            // The factory builds the report from its id and the user's name; fulfill then writes
            // into the same form that is read right after. By then the "variable" property must
            // hold a ReportVariableForm[].
            Report report = new ReportFactory().make(reportId, userName);
            report.fulfill( (DynaActionForm)form );
             
            ReportVariableForm [] vars = (ReportVariableForm[])((DynaActionForm)form).get( "variable" );
            // Arrays.asList gives a fixed-size list backed by the array, so the view sees the same
            // ReportVariableForm objects the report filled.
            List<ReportVariableForm> alVars = Arrays.asList( vars );
            
                        // Przekazywanie atrybutow do widoku
            request.setAttribute( "reportName", report.name() );
            request.setAttribute( "reportDescription", report.description() );
            // The view reads these flags as the literal string "TRUE".
            request.setAttribute( "hideDefinition", "TRUE" );
            request.setAttribute( "showVariables", "TRUE" );
            // vars.length is autoboxed to an Integer for the request attribute.
            request.setAttribute( "VariableCount", vars.length );
            request.setAttribute( "alReportVariables", alVars );

            return mapping.findForward( "showReportVariable" );            

        }
        catch(Exception e)
        {
            // Any failure, including a missing report or a bad cast of the form, ends here. It is
            // passed on so that Struts or the container shows an error page.
            log.error("Exception:" + e.getLocalizedMessage(), e);
            // Wrapping in RuntimeException keeps the original exception as the cause, so the error
            // page and logs show where it started.
            throw new RuntimeException(e);
        }

    }

    /**
     * Older route to "showReportVariable". Unlike execute, it tolerates a missing or non-Dyna form
     * and a missing reportId, and on any exception it returns null instead of rethrowing.
     */
    public ActionForward execute_old(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    {
        log.debug("******************************CreateSavedReportAction********************");
        try
        {
            // Labels are looked up in the locale bound to the current thread by Spring, so they
            // come out in the requesting user's language when that context is set.
            I18N oMessage = new I18N( LocaleContextHolder.getLocale() );
                        
            HttpSession session = request.getSession( false );
            
            if( session==null || session.getAttribute( "username" )==null)
            {
                return mapping.findForward( "welcome" );
            }
            
            String userName = (String)session.getAttribute( "username" );
            
            String reportId = request.getParameter( "reportId" );
            
            // This stays null when the form is absent or of another type; the report branch then
            // builds a fresh DynaActionForm.
            DynaActionForm reportDefinitionForm = null;
            
            if(form instanceof DynaActionForm)
                reportDefinitionForm = (DynaActionForm)form;

            // All six maps are keyed by the same internal variable names, such as "procName" and
            // "taskStateSelect".
            HashMap<String, Integer> hmVariables = new HashMap<String, Integer>(); 
            HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
            HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
            HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
            HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
            HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();
            
            // Each of the twenty known names, twelve process-related and eight task-related, gets
            // a distinct index from 0 to 19.
            hmVariables.put( "processType", 0 );
            hmVariables.put( "procName", 1);
            hmVariables.put( "procDescr", 2);
            hmVariables.put( "procInitiator", 3);
            hmVariables.put( "procStateSelect", 4);
            hmVariables.put( "realizationPercent", 5);
            hmVariables.put( "procStart", 6);
            hmVariables.put( "procFinish", 7);
            hmVariables.put( "processDeadline", 8 );
            
            hmVariables.put( "taskName", 9);
            hmVariables.put( "taskStateSelect", 10);
            hmVariables.put( "taskUser", 11);
            hmVariables.put( "taskStart", 12);
            hmVariables.put( "taskFinish", 13);
            hmVariables.put( "taskDeadline", 14);
            
            hmVariables.put( "onlyActiveTask", 15);
            hmVariables.put( "onlyLoggedUserTask", 16);
            hmVariables.put( "procDefId", 17);
            hmVariables.put( "taskDeadlineName", 18);
            hmVariables.put( "resultsInOneRow", 19);
            
            
            // procStart and taskStart share one message key, as do procFinish and taskFinish, so
            // each pair shows the same label.
            hmVariablesViewName.put( "processType", oMessage.getString("Typ_procesu") );
            hmVariablesViewName.put( "procName", oMessage.getString("Nazwa_procesu") );
            hmVariablesViewName.put( "procDescr", oMessage.getString("Opis_procesu") );
            hmVariablesViewName.put( "procInitiator", oMessage.getString("Inicjator") );
            hmVariablesViewName.put( "procStateSelect", oMessage.getString("Status_procesu") );
            hmVariablesViewName.put( "realizationPercent", oMessage.getString("Procent_realizacji") );
            hmVariablesViewName.put( "procStart", oMessage.getString("Data_rozpoczecia") );
            hmVariablesViewName.put( "procFinish", oMessage.getString("Data_zakonczenia") );
            hmVariablesViewName.put( "processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn")  );
            
            hmVariablesViewName.put( "taskName", oMessage.getString("Nazwa_zadania") );
            hmVariablesViewName.put( "taskStateSelect", oMessage.getString("Status_zadania") );
            hmVariablesViewName.put( "taskUser", oMessage.getString("Uzytkownik") );
            hmVariablesViewName.put( "taskStart", oMessage.getString("Data_rozpoczecia") );
            hmVariablesViewName.put( "taskFinish", oMessage.getString("Data_zakonczenia"));
            hmVariablesViewName.put( "taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn") );
            
            hmVariablesViewName.put( "onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania") );
            hmVariablesViewName.put( "onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania") );
            hmVariablesViewName.put( "procDefId", oMessage.getString("n_a") );
            hmVariablesViewName.put( "taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego") );
            hmVariablesViewName.put( "resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu") );

            
            // processType, onlyActiveTask and onlyLoggedUserTask have no entry here, so a lookup
            // of their type returns null.
            hmVariablesTypes.put( "procDescr", "STRING");
            hmVariablesTypes.put( "procInitiator", "STRING");
            hmVariablesTypes.put( "procStateSelect", "STRING");
            hmVariablesTypes.put( "realizationPercent", "STRING");
            hmVariablesTypes.put( "procStart", "DATE");
            hmVariablesTypes.put( "procFinish", "DATE");
            hmVariablesTypes.put( "processDeadline", "INTEGER" );
            
            hmVariablesTypes.put( "taskName", "STRING");
            hmVariablesTypes.put( "taskStateSelect", "STRING");
            hmVariablesTypes.put( "taskUser", "STRING" );
            hmVariablesTypes.put( "taskStart", "DATE" );
            hmVariablesTypes.put( "taskFinish", "DATE");
            hmVariablesTypes.put( "taskDeadline", "INTEGER");
                        
            hmVariablesTypes.put( "procDefId", "STRING");
            hmVariablesTypes.put( "taskDeadlineName", "STRING"); 
            hmVariablesTypes.put( "resultsInOneRow", "STRING"); 
            
            
            // Only the two state selectors are list boxes; their options are defined just below.
            hmVariablesSubTypes.put( "procStateSelect", "LISTBOX");
            hmVariablesSubTypes.put( "taskStateSelect", "LISTBOX");
            
            
            // Labels here line up by index with the keys in hmVariablesListKeys. For example,
            // index 3's label goes with "closed.completed".
            hmVariablesListValues.put( "procStateSelect", new String[]{oMessage.getString("Uruchomiony"), oMessage.getString("Oczekujacy_na_uruchomienie") , oMessage.getString("Zawieszony"), 
                                                                       oMessage.getString("Zakonczony"), oMessage.getString("Przerwany"), oMessage.getString("Anulowany")} );
            hmVariablesListValues.put( "taskStateSelect", new String[]{oMessage.getString("Uruchomione"), oMessage.getString("Oczekujace_na_uruchomienie"), oMessage.getString("Zawieszone"), 
                                                                       oMessage.getString("Zakonczone"), oMessage.getString("Przerwane"), oMessage.getString("Anulowane")} );
            
            // Process and task lists share the same six state keys; only their display labels
            // differ.
            hmVariablesListKeys.put( "procStateSelect", new String[]{"open.running", "open.not_running.not_started", "open.not_running.suspended", 
                                                                    "closed.completed", "closed.terminated", "closed.aborted"} );
            hmVariablesListKeys.put( "taskStateSelect", new String[]{"open.running", "open.not_running.not_started", "open.not_running.suspended", 
                                                                    "closed.completed", "closed.terminated", "closed.aborted"} );
            
            
            
            int iPageSize = 20;
            int iMaxPageSize=0;
            int iOffset = 0;
            int iPageNr = 0;
            int iSortColumnNr = 0;
            int iSortOrderType = 0;
            String sSortColumnName = "";
            
            DBManagement dbm = new DBManagement();
            
            // Under the Servlet API, setting an attribute to null removes it, so stale values from
            // an earlier report cannot leak into this view.
            session.setAttribute( "m_bExternalReport", null );
            session.setAttribute( "hmReportVariables", null );

            
            // With no reportId the method forwards straight away, setting no report attributes.
            if( reportId != null )
            {
                ReportsTable report = dbm.getReport( reportId ); 
                ReportVariableForm [] reportVariable = null;
                
                ArrayList<ReportVariableForm> alSortedReportVariableForm = new ArrayList<ReportVariableForm>();
                
                if( reportDefinitionForm != null )
                {
                    reportVariable = (ReportVariableForm[])reportDefinitionForm.get( "variable" );
                }
                else
                {
                    reportDefinitionForm = new DynaActionForm();
                    // The new array starts with all slots null; the loop below creates a
                    // ReportVariableForm only for slots it fills.
                    reportVariable = new ReportVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
                    
                    // The array is stored in the form's map so later reads of "variable" see the
                    // same array the loop writes.
                    reportDefinitionForm.getMap().put( "variable", reportVariable );
                }
                
                List<ReportVariableTable> alReportVariables = dbm.GetAllVariableInReport( reportId );
                    
                request.setAttribute( "showVariables", "TRUE" );
                
                // Row i of the database list is written to slot i of the form array. So the array
                // must have at least as many slots as the report has variables; an index past its
                // end is caught below and yields null.
                for( int i=0; i < alReportVariables.size(); i++ )
                {
                    ReportVariableTable reportVariableT = alReportVariables.get( i );
                    
                    log.debug( "Readed from DB:" + reportVariableT.getName() + " , " + 
                              reportVariableT.getViewname() + " , " + 
                              reportVariableT.getSortType() + " , " +
                              reportVariableT.getPosition() + " , " +
                              reportVariableT.getActive() + " , " +
                              reportVariableT.getGrouped() + " , " +
                              reportVariableT.getSum() + " , " +
                              reportVariableT.getAvg() + " , " +
                              reportVariableT.getMin() + " , " +
                              reportVariableT.getMax() + " , " +
                              reportVariableT.getCount() 
                              );
                    
                    String sName = reportVariableT.getName();
                    
                    // compareToIgnoreCase against "" is nonzero only for a non-empty name, so rows
                    // with null or empty names are skipped and their slot is left as it was.
                    if( sName != null && sName.compareToIgnoreCase( "" )!=0 )
                    {
                        String variableViewName = "";
                        
                        String variableType = "";
                        String variableSubType = "";
                        
                        int iPos = i;
                        
                            if( sName.compareToIgnoreCase( "procDefId" )==0 )
                            {
                                
                            }
                        
                        // A slot already filled by the incoming form is reused and overwritten
                        // field by field, not replaced.
                        if( reportVariable[iPos]==null )
                        {
                            reportVariable[iPos] = new ReportVariableForm();
                        }
                        
                        String sVariableName = reportVariableT.getName();
                        
                        // variableType and variableViewName are still empty here. So no type is
                        // stored, and the else branch below takes the label from the built-in map;
                        // a name not in that map gives null.
                        if( variableType.compareToIgnoreCase( "" )!=0 )
                            hmVariablesTypes.put( sVariableName, variableType );
                        
                        if( variableViewName.compareToIgnoreCase( "" )!=0 )
                            hmVariablesViewName.put( sVariableName, variableViewName );
                        else
                            variableViewName = hmVariablesViewName.get( sVariableName );

                        
                        // Each stored setting, including the aggregate flags, position and sort
                        // type, is copied onto the form slot so the page opens with the saved
                        // choices.
                        reportVariable[iPos].setName( reportVariableT.getName() );
                        reportVariable[iPos].setViewname( reportVariableT.getViewname() );
                        
                        reportVariable[iPos].setActive( reportVariableT.getActive() );
                        reportVariable[iPos].setGrouped( reportVariableT.getGrouped() );
                        reportVariable[iPos].setAvg( reportVariableT.getAvg() );
                        reportVariable[iPos].setSum( reportVariableT.getSum() );
                        reportVariable[iPos].setMin( reportVariableT.getMin() );
                        reportVariable[iPos].setMax( reportVariableT.getMax() );
                        reportVariable[iPos].setCount( reportVariableT.getCount() );
                        reportVariable[iPos].setPosition( reportVariableT.getPosition() );
                        
                        reportVariable[iPos].setSortType( reportVariableT.getSortType() );
                        
                        alSortedReportVariableForm.add( reportVariable[iPos] );
                    }
                    
                }
                
                // The user's saved search views are listed for the view selector; reportViewId
                // marks which one the report uses.
                ArrayList<UserSearchViewTable> alUserSearchViews = dbm.GetAllUserSearchViewsForUser( userName ); 
                request.setAttribute( "alUserViews", alUserSearchViews );
                // The view id is exposed twice, as a request attribute and as the form's "viewId",
                // both as strings. A report without a view id throws here.
                request.setAttribute( "reportViewId", report.getViewId().toString() );
                reportDefinitionForm.getMap().put( "viewId", report.getViewId().toString() );
                
                request.setAttribute( "reportName", report.getReportName() );
                request.setAttribute( "reportDescription", report.getReportDescr() );
                
                // Unlike execute, the view receives the raw ReportVariableTable rows here, not the
                // form objects, and the count includes rows skipped for blank names.
                request.setAttribute( "VariableCount", alReportVariables.size() );
                request.setAttribute( "alReportVariables", alReportVariables );
            } 
            
            return mapping.findForward( "showReportVariable" );

        }
        catch(Exception e)
        {
            log.error("Exception:" + e.getLocalizedMessage(), e);
            // A null ActionForward tells Struts that no forward follows, so the client gets only
            // what the response already holds.
            return null;
        }

    }

}
