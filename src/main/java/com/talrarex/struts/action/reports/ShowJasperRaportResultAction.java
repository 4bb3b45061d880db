/*
 * Handles a report request. execute checks the logged-in session user, collects the report
 * parameters and, after a permission check, hands them to createJasperReport, which compiles,
 * fills and streams a Jasper report as HTML, PDF or XLSX. Parameters come from one of three
 * places: the request's "params" attribute, request parameters named after the report's stored
 * variables when external is "true", or the form's "variable" array. On the external and form
 * paths, a variable whose sort type is USERNAME gets the session user instead of the submitted
 * value. Failures become an "errorMessage" request attribute and the showReportError forward; a
 * written report returns null.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.ReportPermissions;
import com.valdador.pwfl.database.DBUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Implementacja akcji generującej raport.
 * 
 * @see com.talrarex.struts.action.reports.ShowJasperRaportResultAction#execute(ActionMapping,
 *      ActionForm, HttpServletRequest, HttpServletResponse)
 */
public class ShowJasperRaportResultAction extends Action {
	/**
	 * Instancja klasy Logger służąca do logowania.
	 */
	public static Logger log = Logger.getLogger(ShowJasperRaportResultAction.class);
	/**
	 * A separate logger named "PerformanceLog" that receives one timing line per generated report
	 * from createJasperReport.
	 */
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");

	/**
	 * Metoda wykonuje akcję generującą raport. Pobiera wartości parametrów
	 * przekazanych w żądaniu, sprawdza uprawnienia do raportu i generuje
	 * raport bezpośrednio do odpowiedzi.
	 * 
	 * @param mapping mapowanie
	 * @param form formularz akcji
	 * @param request żądanie
	 * @param response odpowiedź
	 * @return informację o przekierowaniu
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************ShowJasperRaportResultAction********************");

		try {
			String userName;
			HttpSession session;

			// The assignments happen inside the condition, and getSession(false) does not create a
			// session. A missing session or a missing "username" sends the user to welcome before
			// any parameter is read.
			if ((session = request.getSession(false)) == null || (userName = (String) session.getAttribute("username")) == null) {
				return mapping.findForward("welcome");
			}
			
			String external = request.getParameter("external");
			String source = request.getParameter("source");
			String reportId = request.getParameter("reportId");
			String reportType = request.getParameter("reportType");
			// A map already placed in the request takes priority. When it is present and external
			// is not "true", the form variables are ignored entirely.
			@SuppressWarnings("unchecked")
			HashMap<String, String> hmParameters = (HashMap<String, String>)request.getAttribute("params");
			
			// A request from the parameters page that asks for HTML, or gives no type, is
			// forwarded to showJasperRaportParams instead of generating. The same source with
			// "pdf" or "xls" falls through and produces the file.
			if(source!=null && (source.compareTo("params")==0)){
				if(StringUtils.isEmpty(reportType) || reportType.compareTo("html")==0){		
					return mapping.findForward("showJasperRaportParams");
				}
			}
			
			DynaActionForm reportDefinitionForm = (DynaActionForm) form;
			ReportVariableForm reportVariables[] = (ReportVariableForm[]) reportDefinitionForm.get("variable");
			
			
			// External callers pass values as plain request parameters named after the report's
			// variables in the database. A variable absent from the request is sent as an empty
			// string rather than left out. If the "params" attribute was set, these entries go
			// into that same map and overwrite keys with the same name.
			if (external != null && external.compareTo("true") == 0) {				
				DBManagement dbm = new DBManagement();
				ArrayList<ReportVariableTable> alReportVariable = dbm.GetAllVariableInReport(reportId);
				
				if (hmParameters == null) {
					hmParameters = new HashMap<String, String>();
				}
				
				for (ReportVariableTable reportVariableTable : alReportVariable) {
					String paramName = reportVariableTable.getName();
					String paramValue = request.getParameter(paramName);
					
					if (paramValue == null) {
						paramValue = "";
					}
					// as on the form path, a user-name parameter is the session's user
					if ("USERNAME".equalsIgnoreCase(reportVariableTable.getSortType())) {
						paramValue = userName;
					}
					
					hmParameters.put(paramName, paramValue);
				}
			} else if (hmParameters == null) {
				// On the form path, reading stops at the end of the array or at the first non-null
				// entry with a null name. Null entries are skipped but still advance the index.
				// For example, entries [A, null, B, unnamed, C] yield A and B, never C.
				hmParameters = new HashMap<String, String>();
				boolean bReadParams = true;
				int iLoop = 0;
				// Czytanie parametrów z formularza aż do pierwszej zmiennej bez nazwy.
				do {			
					// An empty array ends the do-while on its first pass and leaves an empty
					// parameter map.
					if (iLoop >= reportVariables.length) {
						bReadParams = false;
					} else if (reportVariables[iLoop] != null) {
						if (reportVariables[iLoop].getName() != null) {
							String sValue = reportVariables[iLoop].getValue();
			
							String sParameterType = reportVariables[iLoop].getSortType();
			
							if (sParameterType != null) {
								if (sParameterType.compareToIgnoreCase("USERNAME") == 0) {
									sValue = userName;
								}
							}
			
							hmParameters.put(reportVariables[iLoop].getName(), sValue);
						}else{
							bReadParams = false;
						}
					}
					iLoop++;
				} while (bReadParams);
			}

			// Sprawdzenia praw do raportu.
			if (!ReportPermissions.reportPermissions(userName, reportId)) {
				// Denied access is not shown as an error; the user just goes to the welcome page.
				// The check runs after parameter collection and uses the same reportId that
				// generation uses.
				return mapping.findForward("welcome");
			} 

			// Tworzenie raportu.
			return createJasperReport(mapping, request, response, hmParameters);
		} catch (Exception e) {
			// Any exception ends here and leads to showReportError with its message, including a
			// failed cast of the form or of the "params" attribute.
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", e.getLocalizedMessage());
		}
		return mapping.findForward("showReportError");
	}

	/**
	 * Metoda generuje raport Jasper i zapisuje go do odpowiedzi w formacie
	 * HTML, PDF lub XLSX.
	 * 
	 * @param mapping
	 *            mapowanie
	 * @param request
	 *            żądanie
	 * @param response
	 *            odpowiedź
	 * @param hmParameters
	 *            parametry raportu
	 * @return informacja o przekierowaniu lub null, gdy raport zapisano do odpowiedzi
	 * @throws java.io.IOException
	 *             wyjątek wejścia/wyjścia
	 * @throws javax.servlet.ServletException
	 *             wyjątek servletu
	 */
	public ActionForward createJasperReport(ActionMapping mapping, HttpServletRequest request,HttpServletResponse response,HashMap<String, String> hmParameters) throws ServletException, IOException {
		log.info("createJasperReport");
		
		String sReportName = "";
		Date dt,dt2;
		
		Connection con = null;
		

		try {
			// reportId and reportType are read again from the request rather than passed in by
			// execute. A caller must therefore invoke this method with the request that carries
			// them.
			String reportId = request.getParameter("reportId");
			String reportType = request.getParameter("reportType");
			
			// Pobieranie raportu.
			DBManagement dbm = new DBManagement();
			ReportsTable reportTable = dbm.getReport(reportId);
			
			JRHtmlExporter exporter = null;
			String sJrxml = "";
		
			// A missing or empty type defaults to HTML. A value other than "html", "pdf" or "xls"
			// writes nothing but still reaches the timing and audit lines.
			if(StringUtils.isEmpty(reportType)){
				reportType = "html";
			}
			
			log.debug("Próba połączenia do bazydanych");
			// Łączenie z bazą danych.
			con = DBUtils.connectToDB();
			log.debug("Nawiązano połączenie do bazy bazydanych");
			//Pobranie czasu
			dt=new Date();
			
			// Only reports whose stored type equals REPORT_TYPE_JASPER are generated. Other types
			// skip straight to the timing and audit lines.
			if (reportTable.getReportType() != null) {
				if (reportTable.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) == 0) {
					// Pobranie ścieżki definicji raportu.
					sJrxml = reportTable.getReportDefinitionPath();
					
					sReportName = reportTable.getReportName();
					
					// The fill call needs Map<String,Object>, so the string parameters are copied.
					// Every parameter reaches the report as a String.
					Map<String, Object> map = new HashMap<String, Object>();
					map.putAll(hmParameters);
					// The JRXML at the stored path is compiled again on every request.
					JasperReport jr = JasperCompileManager.compileReport(sJrxml);

					log.debug("map:" + map.toString());
					log.debug("map2:" + map.values().toString());
					
					for(String sKey:map.keySet())
					{
						log.debug("key:"+sKey+" value" + map.get(sKey));
					}
					// Wypełnianie raportu przekazanymi parametrami.
					JasperPrint jasperPrint = JasperFillManager.fillReport(jr, map, con);
					

					// HTML is written through the response writer with blank header and footer, so
					// it can be embedded in a page. No content type is set on this path.
					if(reportType.compareTo("html")==0){
						PrintWriter servletOutputStream = response.getWriter(); 

						 exporter = new JRHtmlExporter();	
							exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, " ");
						// The filled print is kept in the session under the attribute name the
						// JasperReports image servlet reads. This lets image links built from
						// IMAGES_URI below be resolved by later requests.
						request.getSession().setAttribute("net.sf.jasperreports.j2ee.jasper_print",jasperPrint);
						exporter.setParameter(JRHtmlExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE); 
						exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.TRUE);
						exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE); 						
						exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);	
						exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, servletOutputStream);
						exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,"servlets/image?image=");
						exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, " ");
						exporter.exportReport();
					}else if(reportType.compareTo("pdf")==0){
						// The whole PDF is built in memory first, so an export failure happens
						// before anything reaches the client.
						byte[] bytes  = JasperExportManager.exportReportToPdf(jasperPrint);
						ServletOutputStream output = response.getOutputStream();

						 response.setContentType("application/pdf"); 
						 response.addHeader("Content-Disposition", "filename=raport.pdf");
						 
						IOUtils.write(bytes, output);												
					}else if(reportType.compareTo("xls")==0){
						
						 // Despite the "xls" type name, the output is an XLSX workbook streamed
						 // straight to the response. All pages go on one sheet, and cell types are
						 // detected from the data.
						 response.setContentType("application/xls");
						 response.addHeader("Content-Disposition", "filename=raport.xlsx");
						
						 JRXlsxExporter exporterXLS = new JRXlsxExporter(); 
						 
						 ServletOutputStream output = response.getOutputStream();
							
						 exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, jasperPrint);
						 exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);
						 exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE); 
						 exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,Boolean.TRUE);						 
						 exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);						 
						 exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
						 exporterXLS.exportReport();	
					}
				}
			}
			
			//zapisanie czasu
			dt2=new Date();
			
			// One pipe-separated line per report. For example, a report named "Sales" that takes
			// from 1000 ms to 1450 ms logs "|Report|Sales|450".
			performanceLog.debug("|Report|"+sReportName+"|"+(dt2.getTime()-dt.getTime()));
			
			// auditSuccess is set only when no exception occurred.
			request.setAttribute("auditSuccess", true);
			
		} catch (JRException e)   {
			log.error("Error in createJasperReport:" + e.getMessage(), e);
			request.setAttribute("reportName", sReportName);
			request.setAttribute("errorMessage", e.getLocalizedMessage());
			// The report name is known only if the failure came after the report record was read;
			// otherwise it stays empty.
			return mapping.findForward("showReportError");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setAttribute("reportName", sReportName);
			request.setAttribute("errorMessage", e.getLocalizedMessage());
			return mapping.findForward("showReportError");
		} finally{	
			DBUtils.closeConnection(con);
		}
		// Null tells Struts the response is already complete and no forward is needed.
		return null;
	}
}
