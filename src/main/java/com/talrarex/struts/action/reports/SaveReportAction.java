/*
 * Saves a new private report for the logged-in user from the definition form, then shows the
 * report list. A report is tied either to an existing view given by id or, when an SQL query is
 * entered, to a new view built from that query and saved under the report's name. Once the report
 * row exists, its id is used to store each named report variable. Validation errors and database
 * errors come back on the error forward with a translated message.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view.ViewFactory;
import com.valdador.pwfl.i18n.MessageHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveReportAction  extends Action{
  
    public static Logger log = Logger.getLogger(SaveReportAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        log.debug("******************************SaveAdvanceSearchFormAction********************");
        
        I18N oMessage = new I18N(request);
        
        try {
            HttpSession session = request.getSession(false);
            // Without a session or a logged-in user the request goes to the disconnect forward and
            // nothing is saved.
            if (session==null || session.getAttribute("username")==null){
                return mapping.findForward("disconnect");
            } else {
                String sUserName=(String)session.getAttribute("username");
                DynaActionForm reportDefinitionForm = (DynaActionForm)form;
                
                ReportVariableForm reportVariable[] = (ReportVariableForm[]) reportDefinitionForm.get("variable");
                String sViewId=(String)reportDefinitionForm.get("viewId");
                String sqlQuery=(String)reportDefinitionForm.get("sqlQuery");
                // A query overrides the chosen view: clearing the id makes the parse below fail,
                // which routes control into the query branch.
                if(sqlQuery!=null && !sqlQuery.equals("")){
                    sViewId="";
                }
                String reportName=(String)reportDefinitionForm.get("reportName");
                // A report name is required; it is checked for duplicates and also names a view
                // built from a query.
                if(reportName==null || reportName.equals("")){
                    request.setAttribute("errorMessage", oMessage.getString("Prosze_wprowadzic_nazwe_raportu"));
                    return mapping.findForward("showError");                    
                }
                String reportDescr=(String)reportDefinitionForm.get("reportDescr");
                String showFormOnResult=(String)reportDefinitionForm.get("showFormOnResult");
                String canFilterResult=(String)reportDefinitionForm.get("canFilterResult");
                // Checkbox fields arrive as on when ticked and are stored as the strings true and
                // false.
                String showFormOnResultBoolean=showFormOnResult.equalsIgnoreCase("on")?"true":"false";
                String canFilterResultBoolean=canFilterResult.equalsIgnoreCase("on")?"true":"false";
                
                
                DBManagement dbm = new DBManagement();                    
                // Names must be unique among the user's private reports, compared without regard
                // to case, so Sales and SALES clash.
                ArrayList<?> alReports =dbm.GetAllReportsForUserWithType(sUserName, "private");
                Iterator iterator = alReports.iterator();
                
                while(iterator.hasNext()) {
                            Object obj = iterator.next();
                            ReportsTable table = (ReportsTable) obj;
                            if(table.getReportName().compareToIgnoreCase(reportName)==0){
                                request.setAttribute("errorMessage", oMessage.getString("Raport_o_podanej_nazwie_juz_istnieje"));
                                return mapping.findForward("showError");
                            }
                        }
                        
                long lId;
                    try{
                                                    
                        // An empty or non-numeric view id throws NumberFormatException here, and
                        // the catch handles it as the query case.
                        long viewId = Long.parseLong(sViewId);
                        ReportsTable report = new ReportsTable(viewId, reportName, reportDescr, "private", sUserName, showFormOnResultBoolean, canFilterResultBoolean);
                        lId = dbm.addReport(report);
                    
                    } catch (NumberFormatException e) {
                            log.debug("Saving SQL view based on query: " + sqlQuery, e);
                            try {
                                    View view = new ViewFactory().make(sUserName, sqlQuery);
                                    // The view is saved before the report so that its new id can
                                    // be stored in the report row.
                                    long viewId = view.save(reportName);

                                    ReportsTable report = new ReportsTable(viewId, reportName, reportDescr, "private", sUserName, showFormOnResultBoolean, canFilterResultBoolean);
                                    lId = dbm.addReport(report);
                                    // Runs after the report row is added and receives the same
                                    // variable array that the loop below stores.
                                    view.populate(reportVariable);

                            } catch (SQLException ex) {
                                    // The SQL error text is treated as message keys separated by
                                    // semicolons; each key is translated and the results joined
                                    // with a spaced slash, so A;B becomes the text for A, the
                                    // separator, then the text for B.
                                    String msgs[]=ex.getMessage().split(";");
                                    String message="";
                                    if(msgs!=null){
                                            message=message+oMessage.getString(msgs[0]);
                                            for(int i=1;i<msgs.length;i++){
                                                    message=message+"  /  ";
                                                    message=message+oMessage.getString(msgs[i]);
                                            }
                                    }
                    
                                    request.setAttribute("errorMessage",message);
                                    return mapping.findForward("showError");
                            }
                    }

                    // lId holds the id from whichever branch added the report; entries with a null
                    // or empty name are only logged, not stored.
                    for(int i=0;i<reportVariable.length;i++){
                        
                        
                        if(reportVariable[i].getName()!=null && reportVariable[i].getName().compareToIgnoreCase("")!=0){
                            ReportVariableTable reportVariableTable = new ReportVariableTable(lId+"", reportVariable[i].getName(), reportVariable[i].getViewname(), reportVariable[i].getSortType(), reportVariable[i].getPosition(), reportVariable[i].getActive(), reportVariable[i].getGrouped(), reportVariable[i].getSum(), reportVariable[i].getAvg(),reportVariable[i].getMin(),reportVariable[i].getMax(),reportVariable[i].getCount());
                            dbm.addReportVariable(reportVariableTable);
                            log.debug("Added to DB:"+reportVariable[i].getName()+" , "+reportVariable[i].getViewname()+" , "+reportVariable[i].getSortType()+" , "+reportVariable[i].getPosition()+" , "+reportVariable[i].getActive()+" , "+reportVariable[i].getGrouped()+" , "+reportVariable[i].getSum()+" , "+reportVariable[i].getAvg()+" , "+reportVariable[i].getMin()+" , "+reportVariable[i].getMax()+" , "+reportVariable[i].getCount());
                        } 
                        else
                            log.debug("Added to DB:"+reportVariable[i].getName()+" , "+reportVariable[i].getViewname()+" , "+reportVariable[i].getSortType()+" , "+reportVariable[i].getPosition()+" , "+reportVariable[i].getActive()+" , "+reportVariable[i].getGrouped()+" , "+reportVariable[i].getSum()+" , "+reportVariable[i].getAvg()+" , "+reportVariable[i].getMin()+" , "+reportVariable[i].getMax()+" , "+reportVariable[i].getCount());
                    }
                    
                    request.setAttribute("auditSuccess", true);

		    // Ends by running the report list action directly on the same request, with the
		    // success message set first, so its forward becomes this action's result.
		    ShowReportsAction showReportsAction = new ShowReportsAction();
                    request.setAttribute("message", MessageHelper.getMessage("Raport_zostal_zapisany"));
                    request.setAttribute("messageType", "success");
		    return showReportsAction.execute(mapping, form, request, response);
            }

        } catch(Exception e) {
            // Any other exception from either branch or the variable loop lands here and gives the
            // generic error message; only the message text is logged, without the stack trace.
            log.error("Exception:"+e.getLocalizedMessage());
		request.setAttribute("errorMessage", oMessage.getString("Raport_zawiera_bledy"));
            return mapping.findForward("showError");
        }
        
    }
    
}
