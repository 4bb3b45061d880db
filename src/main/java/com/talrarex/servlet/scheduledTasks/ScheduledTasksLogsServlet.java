/*
 * Returns a slice of one scheduled task run's log as JSON. doGet parses the task and history ids
 * and the optional paging parameters, then asks the shared MDC-based appender for the matching log
 * file. readFile then scans that file line by line and packs the selected lines and two counts
 * into a LogFileWrapper, which Gson serializes. Bad numbers or a missing appender give 400, a
 * missing file gives 404, and read or write failures give 500.
 */
package com.talrarex.servlet.scheduledTasks;

import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet zajmujący się odczytywaniem i zwracaniem informacji o logach
 * dla zadań zaplanowanych.
 */
public class ScheduledTasksLogsServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(ScheduledTasksLogsServlet.class);

	private static final long serialVersionUID = -28382414934646842L;
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.info("Pobieranie logów zadania zaplanowanego");
		
		long historyId;
		long taskId;
		int start = 0;
		int limit = 0;
		// log and task are required; a missing one reaches parseLong as null and fails with
		// NumberFormatException, so it gets 400 like any malformed number.
		try {
			historyId = Long.parseLong(req.getParameter("log"));
			taskId = Long.parseLong(req.getParameter("task"));
			String startParam = req.getParameter("start");
			if(startParam != null) {
				start = Integer.parseInt(startParam);
			}
			String limitParam = req.getParameter("limit");
			if(limitParam != null) {
				limit = Integer.parseInt(limitParam);
			}
		} catch (NumberFormatException e) {
			logger.info("Podano niepoprawne parametry");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		TaskMDCBasedAppender appender = TaskMDCBasedAppender.getInstance();
		if(appender == null) {
			logger.info("Logger zadań zaplanowanych nie jest skonfigurowany");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		File log = appender.getLogFile(taskId, historyId);
		if(log == null) {
			logger.info("Nie znaleziono pliku logów dla podanego historyId ("+historyId+")");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		logger.info("Odczytuję zawartość pliku: " + log.getAbsolutePath());
		try {
			LogFileWrapper logFile = readFile(log, start, limit);
			String json = GsonFactory.getGson().toJson(logFile);
			// The length is computed from the UTF-8 bytes and the encoding is set before
			// getWriter, so the declared length matches what the writer sends.
			resp.setCharacterEncoding("UTF-8");
			resp.setContentLength(json.getBytes("UTF-8").length);
			resp.getWriter().write(json);
		} catch (Exception e) {
			logger.error("Błąd podczas odczytywania pliku logów zadania zaplanowanego", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	private LogFileWrapper readFile(File log, int startLine, int linesLimit) throws IOException {
		StringBuffer content = new StringBuffer();
		BufferedReader input =  new BufferedReader(new FileReader(log));
		int readedLines = 0;
		int validLines = 0;
		try {
		    String line = null; //not declared within while loop
		    /*
		    * readLine is a bit quirky :
		    * it returns the content of a line MINUS the newline.
		    * it returns null only for the END of the stream.
		    * it returns an empty String if two newlines appear in a row.
		    */
		    while (( line = input.readLine()) != null) {
		    	readedLines++;
		    	if(readedLines >= startLine && validLines < linesLimit) {
		    		content.append(line).append('\n');
		    		validLines++;
		    	}
		    }
		}
		finally {
		    // Closing in finally releases the file handle even when a read fails.
		    input.close();
		}
		return new LogFileWrapper(content.toString(), readedLines, validLines);
	}
	
	/**
	 * Gson writes the three fields as totalLines, lines and content, the whole file's line count,
	 * the kept line count and the kept text.
	 */
	class LogFileWrapper {
		private int totalLines;
		private int lines;
		private String content;
		
		public LogFileWrapper() {}
		
		public LogFileWrapper(String content, int total, int lines) {
			this.content = content;
			this.totalLines = total;
			this.lines = lines;
		}

		public int getTotalLines() {
			return totalLines;
		}

		public String getContent() {
			return content;
		}

		public int getLines() {
			return lines;
		}
	}
	
}
