/*
 * Exports rows of a virtual table as an Excel sheet. The client sends the table id and a JSON
 * object whose "records" array holds the rows. The table's columns, looked up by id, fix both the
 * header row and the order of cells in each row. JXL writes the workbook into an in-memory buffer
 * first, so its size is known for Content-Length before any byte is sent. The file is then
 * streamed as an attachment named after the table, and POST is handled exactly like GET.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import lombok.SneakyThrows;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class exportValues extends HttpServlet {

	public static Logger log = Logger.getLogger(exportValues.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init()
		throws ServletException
	{
		super.init();
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException
	{
		doGet(request, response);
	}

	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException
	{
		
		ServletOutputStream outputStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		WorkbookSettings wbs = null;
		WritableWorkbook w = null;
		JSONObject jsonExportData = null;
		JSONArray jsonRecords = null;
		
		try
		{
			String tableId = request.getParameter("tableId");
			String jsonExportDataString = request.getParameter("exportData");

			Table table = VTManager.getTable(tableId);
			String tableName = table.getName();
			// An empty table name falls back to the table id, which then names both the sheet and
			// the downloaded file.
			if(Tools.isNullOrEmpty(tableName)) tableName = new String(tableId);
			
			wbs = new WorkbookSettings();
			// Text in the generated workbook is written with the ISO-8859-2 encoding set here.
			wbs.setEncoding("ISO-8859-2");
			
			outputStream = response.getOutputStream();
			w = Workbook.createWorkbook(baos, wbs);
			WritableSheet sheet = w.createSheet(tableName, 0);
			
			WritableFont times12font = new WritableFont(WritableFont.TIMES, 12);       
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.WHITE);
			WritableCellFormat times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBackground(Colour.BLUE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);

			// One autosize view is shared by every column, so each column widens to fit its
			// longest cell.
			CellView cellView = new CellView();
			cellView.setAutosize(true);
			
			ArrayList<Column> columns = VColumn.getColumns(tableId);
			
			int yPos = 0;
			int xPos = 0;
			jsonExportData = new JSONObject(jsonExportDataString);
			jsonRecords = jsonExportData.getJSONArray("records"); 
			
			// Row 0 holds the column ids as headers in the bold white-on-blue format, and data
			// rows start at row 1.
			for (Column column : columns)
			{
				String columnId = column.getId();
				Label colLabel = new Label(xPos, yPos, columnId, times12format);
				sheet.addCell(colLabel);
				sheet.setColumnView(xPos, cellView);
				xPos++;
			}
			yPos++;
			
			for(int i=0; i<jsonRecords.length(); i++)
			{
				xPos=0;
				JSONObject oneRow = jsonRecords.getJSONObject(i);
				for(Column column : columns)
				{
					String columnId = column.getId();
					// opt returns null when a record lacks a column's key, which leaves the cell
					// empty.
					Object oVal = oneRow.opt(columnId);
					String val = "";
					// A JSON null arrives as JSONObject.NULL, whose text is "null". Columns whose
					// type name is "data" blank that text, while other columns keep it.
					if(oVal!=null)
					{
						val = oVal.toString();
						String columnType = column.getType().getName();
						if(columnType.equalsIgnoreCase("data"))
						{
							if(val.equalsIgnoreCase("null"))
								val = "";
						}
					}

					Label valueLabel = new Label(xPos, yPos, val);
					sheet.addCell(valueLabel);
					sheet.setColumnView(xPos, cellView);				
					xPos++;					
				}
				
				yPos++;
			}
			
			// write serializes the workbook into baos, and only after it and close are the
			// buffer's size and bytes complete for the response.
			w.write(); 
			w.close();
			
			response.setContentType("application/ms-excel");
		    response.setContentLength(baos.size());
		    
		    String filename = (tableName + ".xls");
			response.setHeader("Content-Disposition", getContentDisposition(filename));
			byte[] bosArray = baos.toByteArray();
			// Bytes are copied to the client one at a time from the buffer, whose size also set
			// Content-Length above.
			for(int i=0; i<baos.size(); i++)
				outputStream.write(bosArray[i]);

		    outputStream.flush();
		    outputStream.close();
			
		}
		catch(Exception e)
		{
			// Errors are logged and, if the response is not yet committed, an error status is sent.
			log.error(e.getMessage(), e);
			if(!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * SneakyThrows lets the checked exception from URIUtil.encodeAll escape without a throws
	 * clause, and doGet's catch block handles it like any other failure.
	 */
	@SneakyThrows
	private String getContentDisposition(String filename)
	{
		// The same percent-encoded name fills both the plain filename and the filename* parameter,
		// e.g. "Sales data.xls" gives attachment; filename=Sales%20data.xls;
		// filename*=UTF-8''Sales%20data.xls.
		String filenameEncoding = URIUtil.encodeAll(filename);
		StringBuilder contentDisposition = new StringBuilder();
		contentDisposition.append("attachment;");
		contentDisposition.append(" filename=" + filenameEncoding + "; ");
		contentDisposition.append("filename*=UTF-8''" + filenameEncoding);
		return contentDisposition.toString();
	}


}
