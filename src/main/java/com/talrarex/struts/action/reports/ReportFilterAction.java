/*
 * Handles a request to show or export a report kept in the session. It narrows the submitted
 * filter rows and optionally applies them to the report. Then it either streams an Excel workbook
 * straight to the response, or runs the report one page at a time and hands the rows to the result
 * view through request attributes. Both paths build their own ReportExecutor from the same session
 * report and the same page properties. The inner CellWriter decides for each value whether its
 * cell gets a date, a number or escaped text.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportResults;
import com.talrarex.util.reports.util.PageProperties;
import com.talrarex.util.reports.util._PageProperties;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;

public class ReportFilterAction extends Action {

    public static Logger log = Logger.getLogger(ReportFilterAction.class);
    /**
     * Separate named logger that receives one timing line per on-screen report run, in the form
     * |Report|name|milliseconds.
     */
    public static Logger performanceLog = Logger.getLogger("PerformanceLog");

    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.debug("******************************ReportFilterAction********************");
        
        try {
            // getSession(false) never creates a session, so a request without a logged-in user
            // goes to the else branch and is sent to the welcome forward without running anything.
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute("username") != null) {
                // Start time for the performance log entry written after the query; the Excel path
                // returns before that entry, so exports are not timed.
                Date dt = new Date();
                
                String userName = (String)session.getAttribute("username");

                DynaActionForm reportFilterForm = (DynaActionForm) form;
                // add properties
                _PageProperties properties = new _PageProperties(request, userName);
                
                // bierze report z sesji
                Report report = (Report) session.getAttribute("report");

                FilterVariableForm filter[] = (FilterVariableForm[]) reportFilterForm.get("filter");
                
                
                // The form's filter array has a fixed size, and the submitted entries are the
                // leading ones that have a name; last counts them up to the first unnamed entry,
                // so names a, b, null give last = 2.
                int last=0;
                while ( filter[last].getName() != null ) last++;

                // With submitted entries the array is cut to exactly those; with none, the
                // report's own filter variables are used instead.
                if ( last > 0 ) {
                    // there are some filter values
                    FilterVariableForm newF[] = new FilterVariableForm[last];
                    for (int i = 0 ; i < newF.length ; i++ ) newF[i] = filter[i];
                    filter = newF;
                } else {
                    filter = report.filterVariables(null);
                }
                    
                      
                // The values are passed to the report only when the page properties mark the
                // source as the filter form; other requests run the report without this step.
                if ( (properties.sourceType() != null ) && (properties.sourceType().equals("filter")) ) {
                        // filter report    
                    filter = report.filterVariables(filter);
                    log.debug("Filtering report variables...");
                } 
                
                String exportType = properties.exportType();
                // The streaming export is taken only for the Excel media code and only when the
                // system parameter enables it; other export types go through the normal page path.
                // Returning null tells Struts the response is already written and no view should
                // be rendered.
                if (exportType != null 
                        && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode()))
                        && SystemProperties.getBoolean(DefinedSystemParameter.USE_SYSTEM_REPORT_EXCEL_EXPORT)) {
                	doExcelExport(report, userName, properties, response);
                	return null;
                }
                
                //executes query
                ReportExecutor reportExecutor = new ReportExecutor(report);
                // The sort column number is passed as a string; offset and page size are passed on
                // to the executor together with the order settings.
                ReportResults results = reportExecutor.execute(properties.addOrderType(),
                                                               Integer.toString(properties.addOrderColNr()),
                                                               properties.offset(),
                                                               properties.pageSize());
                
                
                
                Date dt2 = new Date();
                performanceLog.debug("|Report|"+report.name()+"|"+(dt2.getTime()-dt.getTime()));
                
                // With no export type the view pages by the configured size; for an export the
                // page size is set to the total record count, so the whole result fits in one
                // page.
                if ( properties.exportType() == null ) {
                    request.setAttribute("iPageSize" , Integer.toString(properties.pageSize()));
                } else {
                    request.setAttribute("iPageSize" , Integer.toString(results.records())); 
                }
                
                
                request.setAttribute("alResult", results.result());
                request.setAttribute("iMaxPageSize" , Integer.toString(results.records()));
                request.setAttribute("reportName", report.name());
                session.setAttribute("report", report);

                request.setAttribute("showForm",report.showFormOnResult());
                request.setAttribute("canFilter",report.canFilterResult());
                // The trimmed or default filter goes back both to the form and to the request, so
                // the filter inputs are redrawn with the current values.
                reportFilterForm.set("filter",filter);
                request.setAttribute("filter",filter);

                request.setAttribute("auditExtraParam", "reportName="+report.name());
                request.setAttribute("auditSuccess", true);

            } else {
                return mapping.findForward("welcome");
            }
        } catch (Exception e) {
            // Any exception from the steps above ends on the error forward with two combined
            // message texts; the stack trace goes only to the log.
            log.error("Exception:" + e.getLocalizedMessage(), e);
            request.setAttribute("errorMessage", MessageHelper.getMessage("Raport_zawiera_bledy")+". "+MessageHelper.getMessage("Mozliwy_tryb_wielooknowy")+".");
            return mapping.findForward("showReportError");
        }
        
        return mapping.findForward("showResult");
    }
    
    /**
     * Runs the report with the same order and page properties and writes the rows to a streamed
     * xlsx sent as an attachment. The header row holds a running-number column followed by the
     * display names of the first result's variables. Each result then gets one row with its number
     * and its cell values. An empty or null result still sends a workbook with an empty sheet.
     */
    private void doExcelExport(Report report, String userName, PageProperties pageProperties, HttpServletResponse response) throws Exception {
    	int iSize = 0;
    	SXSSFWorkbook wb = null;
    	Sheet sheet = null;
    	Row row = null;
    	Cell cell = null;
    	CellStyle headerStyle = null;
    	Font bold = null;
        int iIterations = 0;
        // Chunk size used only for the progress log; rows are written in the same order whatever
        // its value.
        int iPageSize = 1000;
        int rowNum = 0;
        int colNum = 0;
        boolean checkTextAsNumber = false;
        int noOfColumns = 0;
        
        ServletOutputStream os = null;
        try {
	        // The streaming workbook keeps 200 rows in memory and moves older ones to compressed
	        // temporary files, so a large result is not held as a whole sheet.
	        wb = new SXSSFWorkbook(200);
	    	wb.setCompressTempFiles(true);
	    	// Autosizing on a streaming sheet can only measure rows still in memory, so column
	    	// tracking is switched on before any row is written.
	    	sheet = wb.createSheet("-");
	    	((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
	    	// One header style with a dotted fill and a bold font, created once and shared by
	    	// every header cell.
	    	headerStyle = wb.createCellStyle();
	    	headerStyle.setFillPattern(FillPatternType.FINE_DOTS);
	    	headerStyle.setFillBackgroundColor((short) 54);
	    	bold = wb.createFont();
	    	bold.setBold(true);
	    	bold.setColor((short) 9);
	    	headerStyle.setFont(bold);
	
	    	ReportExecutor reportExecutor = new ReportExecutor(report);
	        ReportResults results = reportExecutor.execute(pageProperties.addOrderType(),
	                Integer.toString(pageProperties.addOrderColNr()),
	                pageProperties.offset(),
	                pageProperties.pageSize());
	        
	        if(results != null) {
	        	checkTextAsNumber = SystemProperties.getBoolean(DefinedSystemParameter.CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT);
	        	CellWriter cellWriter = new CellWriter(wb, checkTextAsNumber);
		        ArrayList<ReportResult> reportResults = results.result();
		        if ( reportResults != null && reportResults.size() > 0 ) {
		        	iSize = reportResults.size();
		        	
		        	log.info("Ilosc wynikow: "+iSize);
		        	
		        	row = sheet.createRow(rowNum++);
		        	cell = row.createCell(colNum++);
		        	cell.setCellValue(new XSSFRichTextString("Lp."));
		        	cell.setCellStyle(headerStyle);
		        	// Header names come from the first result only, so every row is expected to
		        	// list its variables in the same order.
		        	for(ReportResult.AdvanceVariable var : reportResults.get(0).getVariables()) {
		        		cell = row.createCell(colNum++);
		        		cell.setCellValue(new XSSFRichTextString(var.getDisplayName()));
		        		cell.setCellStyle(headerStyle);
		        	}
		        	
		        	// getLastCellNum is one past the last header cell index, which is the number
		        	// of header columns.
		        	noOfColumns = row.getLastCellNum();
		        	
		        	
		        	// Example: 2500 results give three passes covering indexes 0 to 999, 1000 to
		        	// 1999 and 2000 to 2499; the inner bound i < iSize stops the last pass early.
		        	while(iIterations*iPageSize < iSize) {
		        		for(int i = iIterations*iPageSize; i < (iIterations*iPageSize) + iPageSize && i < iSize; i++) {
		        			ReportResult reportResult = reportResults.get(i);
		        			row = sheet.createRow(rowNum++);
		        			colNum = 0;
		        			
		        			cell = row.createCell(colNum++);
		        			// rowNum has already moved past this row, so rowNum - 1 is its sheet
		        			// index; the header is row 0, so the first data row gets 1.
		        			cell.setCellValue(rowNum - 1);
		        			for(ReportResult.AdvanceVariable var : reportResult.getVariables()) {
		        				cell = row.createCell(colNum++);
		        				cellWriter.writeCell(var.getDisplayValue(), var.getValue(), var.getVariableType(), cell);
		        			}
		        		}
		        		iIterations++;
		        		log.info("Iteracja: "+iIterations);
		        	}
		        	
		        	// Widths are fitted only after all rows are written, using the columns tracked
		        	// since the sheet was created.
		        	for(int i = 0 ; i <= noOfColumns; i++){
		                sheet.autoSizeColumn(i);
		            }
		
		        } else {
		        	log.info("Brak wynikow raportu");
		        }
	        } else {
	        	log.info("Brak wynikow raportu");
	        }
	        
	        // Headers are set before the output stream is taken and the workbook written, since
	        // writing commits the response.
	        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	        response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
	        response.addHeader("6578706f7274", "true");
	        os = response.getOutputStream();
			wb.write(os);
			os.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // dispose removes the streaming workbook's temporary files on success and on failure
            // alike, and the stream is closed after it.
            if (wb != null) wb.dispose();
            try {
                if (os != null) os.close();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    
    /**
     * Turns one report value into a typed cell for a single workbook. It tries a date first, then
     * a number by column type or value class, then optionally a number found in the text, and
     * otherwise uses escaped text. The date formats and styles are built once per export and
     * reused for every cell.
     */
    private class CellWriter {
    	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	    private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    private SimpleDateFormat dateTimeShortFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private CellStyle dateCellStyle;
		private CellStyle dateTimeCellStyle;
		private CellStyle dateTimeShortCellStyle;
		private boolean checkTextAsNumber;
		private CreationHelper createHelper;
    	
    	public CellWriter(SXSSFWorkbook wb, boolean checkTextAsNumber) {
	    	createHelper = wb.getCreationHelper();
    		this.checkTextAsNumber = checkTextAsNumber;
	        createCellStyles(wb);
		}
    	
    	private void createCellStyles(SXSSFWorkbook wb) {
	        dateCellStyle = wb.createCellStyle();
	        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd"));
	        dateTimeCellStyle = wb.createCellStyle();
	        dateTimeCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));
	        dateTimeShortCellStyle = wb.createCellStyle();
	        dateTimeShortCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm"));
    	}
    	
    	/**
    	 * The display value decides dates and text-as-number, while the real value decides typed
    	 * numbers. A numeric column whose real value is null or blank leaves the cell empty; one
    	 * whose string form is not numeric falls back to the escaped display text.
    	 */
    	public void writeCell(String displayValue, Object realValue, Type<?> type, Cell cell) {
     	   if (!trySetCellValueAsDate(cell, displayValue, type)) {
        		if (isNumber(realValue, type)) {
        			String stringValue = realValue == null ? null : realValue.toString();
        			if (StringUtils.isNotBlank(stringValue)) {
        				// sprawdza tylko typ zwracany przez zapytanie raportu
        				if (NumberUtils.isNumber(stringValue)) {
        					cell.setCellValue(Double.valueOf(stringValue));
        				} else {
        					cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(displayValue)));
        				}
        			}
        		} else if (checkTextAsNumber) {
        			// sprawdza zawartość stringa
        			String replacedValue = displayValue.replace(",", ".").replace(" ", "");
        			// Example: a display value of 1 234,5 becomes 1234.5 and is stored as a
        			// number, while 1,234.5 becomes 1.234.5, fails the check and stays text. The
        			// regex keeps only plain signed digits and dots, rejecting forms NumberUtils
        			// also accepts, such as exponents or hex.
        			boolean valueAsNumber = NumberUtils.isNumber(replacedValue);
        			if(valueAsNumber && replacedValue.matches("^\\-?[0-9.]+")) {
        				Number num = (Number)this.getNumberClassObject(replacedValue);
        				cell.setCellValue(num.doubleValue());
        			} else {
        				cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(displayValue)));
        			} 
        		} else {
        			cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(displayValue)));
        		}
        	}
    	}
    	
    	/**
    	 * Dates are tried for columns typed date or datetime and for columns with no type at all.
    	 * The patterns go from longest to shortest, so a value with hours and minutes but no
    	 * seconds fails the first pattern and gets the short style. Any parse failure, including a
    	 * null value, counts as not a date.
    	 */
    	private boolean trySetCellValueAsDate(Cell cell, String value, Type<?> type) {
    	   Date date = null;
      	   if (type == null || type.toString().equals("datetime") || type.toString().equals("date")) {
      		   try {
      			   date = dateTimeFormatter.parse(value);
      			   setCellValue(cell, date, dateTimeCellStyle);
      		   } catch (Exception e1) {
      			   try {
         			   date = dateTimeShortFormatter.parse(value);
         			   setCellValue(cell, date, dateTimeShortCellStyle);
         		   } catch (Exception e2) {
         			   try {
         				   date = dateFormatter.parse(value);
         				   setCellValue(cell, date, dateCellStyle);
         			   } catch (Exception e3) {
         				  return false;
         			   }
         		   }   
      		   }
      	   } else {
      		   return false;
      	   }
      	   
      	  return true;
    	}
    	
    	private void setCellValue(Cell cell, Date date, CellStyle dateCellStyle) {
    		cell.setCellValue(date);
    		cell.setCellStyle(dateCellStyle);
    	}
    	
  
        /**
         * Escaping to Java form first turns tabs and carriage returns into the two-character
         * sequences the replacements look for. Each tab then becomes four spaces and each carriage
         * return one space. Unescaping restores everything else, so newlines come back unchanged.
         * Surrounding whitespace is trimmed, and null gives an empty string.
         */
        private String escapeExcelColumnValue(String rawValue) {
        	if (rawValue == null) {
        		return "";
        	}
        	rawValue = StringEscapeUtils.escapeJava(StringUtils.trimToEmpty(rawValue));
        	rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\t", "    ");
        	rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\r", " ");
        	rawValue = StringEscapeUtils.unescapeJava(rawValue);
        	return rawValue;
        }
        
        /**
         * Tries the narrowest type first: 123 gives an Integer, 3000000000 a Long and 1.5 a
         * Double; text no parser accepts is returned as the string itself.
         */
        private Object getNumberClassObject(String sTest) {
        	try {
        		Integer.parseInt(sTest);
        		return new Integer(sTest);
        	}
        	catch(NumberFormatException nfe1) {
        		try {
        			Long.parseLong(sTest);
        			return new Long(sTest);
        		}
        		catch(NumberFormatException nfe2) {

        			try {
        				Double.parseDouble(sTest);
        				return new Double(sTest);
        			}
        			catch(NumberFormatException nfe3) {
        				try {
        					Float.parseFloat(sTest);
        					return new Float(sTest);
        				}
        				catch(NumberFormatException nfe4) {
        					return sTest;
        				}
        			}
        		}
        	}
        }
    	
        /**
         * A value counts as numeric by its runtime class or by its column type, so a numeric
         * column is exported as numbers even when its values arrive as strings.
         */
        private boolean isNumber(Object value, Type<?> type) {
        	return value instanceof Number || isNumber(type);
        }
    	
    	/**
    	 * Compares by identity against the shared Types constants; array types count too, and any
    	 * other type, including null, is not numeric.
    	 */
    	private boolean isNumber(Type<?> type) {
    		return type == Types.INTEGER || type == Types.INTEGER_ARRAY ||
    				type == Types.FLOAT || type == Types.FLOAT_ARRAY;
    	}
    }
}
