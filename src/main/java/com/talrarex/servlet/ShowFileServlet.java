/*
 * Streams a stored document back to the browser after checking that the session user may read it.
 * doGet takes the fileId parameter and grants access if the user may read either that file or the
 * newest file of its version chain, using the document search cache or file read authorization. It
 * then loads the file from disk, and for Word files it records or refreshes an opened-file entry
 * for the user and session. The bytes pass through decompression, decryption, Word property
 * injection and read-file event handlers in that order, and the result is sent whole with its
 * length set; doPost delegates to doGet.
 */
package com.talrarex.servlet;

import com.talrarex.database.files.OpenedFile;
import com.talrarex.database.files.OpenedFilesManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.io.FileEncodingUtils;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Servlet umozliwiajacy otwieranie plikow zgodnie
 * z ich typem MIME. Identyfikator pliku przekazywany jest
 * w parametrze fileId.
 * Plik musi istniec, byc dostepny (odczyt).
 */
public class ShowFileServlet extends HttpServlet
{
	
	private static final long serialVersionUID = -8199364500994102894L;
	
	/**
	 * Public and static, so one logger is shared by every instance and can be reached from outside
	 * the class.
	 */
	public static Logger log = Logger.getLogger(ShowFileServlet.class);
	
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
    	log.info("****************************** ShowFileServlet.doGet ********************");
    	
        // Used only to decide whether a PDF gets its content type set early.
        final String browserUserAgent = request.getHeader("user-agent");
        // Declared outside the try so the finally block can close whichever streams were opened,
        // whichever branch returns or throws.
        InputStream fis = null;
        BufferedInputStream buf = null;
        ServletOutputStream myOut = null;
        File file = null;
        
        // Optional context passed to the read-file event handlers; processRightKey also feeds both
        // authorization checks.
        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        String processRightKey = request.getParameter("processRightKey");
        
        try {
        	// getSession(false) creates no new session, and the user name comes from the existing
        	// session's username attribute.
        	HttpSession httpSession = request.getSession(false);
        	String userName = (String) httpSession.getAttribute("username");
	        
	        String fileId = request.getParameter("fileId");
	        /**
	         * Return if given param fileId is null or empty
	         */
	        if (StringUtils.isBlank(fileId)) {
	        	// A blank id ends the request with nothing written to the response.
	        	return;
	        }
	        /**
	         * Rights to the file come from the document search cache
	         * or from regular file read authorization.
	         */
            DocumentSearchCache cache = SpringContext.getBean(DocumentSearchCache.class);
	        // A non-numeric fileId makes Long.valueOf throw NumberFormatException, which the
	        // generic catch below only logs.
	        boolean hasRights = cache.containsFileIdForUser(userName, Long.valueOf(fileId)) 
	        		|| Authorization.hasRightsToReadFile( userName, Long.valueOf(fileId), processRightKey );
	        
	        // Loads the file with its documentClass and version associations; the version is
	        // needed for the newest-file lookup.
	        WfFile wfFile = ServiceFactory.getFileService()
	        		.getFile(new Long(fileId), new String[]{"documentClass", "version"});
	        // For example, opening file 12 whose newest version is file 15 is allowed if the user
	        // may read either 12 or 15.
	        Long latestWfFileId = wfFile.getVersion().getNewestFile().getId();
	        boolean hasRightsForLatestVersionFile = cache.containsFileIdForUser(userName, latestWfFileId)
	        		|| Authorization.hasRightsToReadFile( userName, latestWfFileId, processRightKey );
	        
	        // Denial is sent as a styled HTML warning with the localized message, not as an HTTP
	        // error status.
	        if(!(hasRights || hasRightsForLatestVersionFile)){
	          	log.warn( "Brak praw do wyświetlenia dokumentu - użytkownik: "+userName);
	          	response.setContentType("text/html;charset=UTF-8");
	          	myOut = response.getOutputStream();
	           	String errContent = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\""+request.getContextPath()+"/resources/css/pwfl_blue.css\" /><div id=\"message-cloud\" class=\"message-box warning\"><p>"+ MessageHelper.getMessage("Brak_uprawnien") +"</p></div>";
	           	IOUtils.write(errContent, myOut, StandardCharsets.UTF_8);
	           	myOut.flush();
	            return;
	        }
	            
	        
	        String orgFileName = wfFile.getFileName();
	        String fileFullPath = wfFile.getFullPath();	
	        
	        file = new File(fileFullPath);
	        
	        // A missing or unreadable file only logs a warning and leaves the response empty.
	        if (file.exists() && file.canRead()) {
	        	String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(orgFileName.toLowerCase());
	        	
	        	// Opens are tracked only for a signed-in user and only for the two Word MIME
	        	// types.
	        	if (StringUtils.isNotBlank(userName) 
	        			&& (mimeType.compareTo("application/msword") == 0 
	        			|| mimeType.compareTo("application/vnd.openxmlformats-officedocument.wordprocessingml.document") == 0)) {
	                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	                String sessionId = httpSession.getId();
	                Date dateOfOpen = sdf.parse(sdf.format(new Date()));
	            	
	            	// There is one entry per file, user and session: an existing entry only gets
	            	// its open time refreshed, otherwise a new one is saved.
	            	OpenedFile openedFile = 
	            			OpenedFilesManager.isOpen(Long.valueOf(fileId), userName, sessionId);
	            	if (openedFile == null) {
	            		openedFile = new OpenedFile();
	            		openedFile.setFileId(Long.valueOf(fileId));
	            		openedFile.setUsername(userName);
	            		openedFile.setFileName(orgFileName);
	            		openedFile.setSessionId(sessionId);
	            		openedFile.setDateOfOpen(dateOfOpen);
	            		OpenedFilesManager.save(openedFile);
	            	} else {
	            		openedFile.setDateOfOpen(dateOfOpen);
	            		OpenedFilesManager.update(openedFile);
	            	}
	        	}
	        	
	        	// dla PDF typ zawartosci ustawiany jest tutaj tylko na Mac OS
	        	if (!mimeType.equalsIgnoreCase("application/pdf")
	    				|| StringUtils.contains(browserUserAgent, "Mac OS X")
	    				|| StringUtils.contains(browserUserAgent, "Macintosh") ) {
	        		// The value set here is always replaced by the file context's MIME type set
	        		// further down.
	        		response.setContentType(mimeType);
	            }
	        	
	        	fis = new FileInputStream(file);
	        	
	        	// if the file is compress or encrypted then we need to uncompress/decrypt it
	        	fis = ZipArchiverManager.uncompress(fis, wfFile);
	        	// Each step wraps the stream returned by the one before, so decompression runs
	        	// before decryption and properties are added to the plain content.
	        	fis = CipherManager.decryptFile(fis, wfFile);
	        	fis = MSWordFileCustomProperties.addProperties(fis, wfFile);
	        	
	        	// Event handlers may change the stream, extension and MIME type; a
	        	// ReadFileEventException from them is shown to the user as plain text.
	        	OpenedFileContext fileContext = ReadFileEventManager.execute(fis, wfFile, mimeType, processId, activityId, userName);
	        	fis = fileContext.getInputStream();
	        	buf = new BufferedInputStream(fis);
	        	
	        	// The download name keeps the original base name but takes the context's
	        	// extension, e.g. report.docx with a context extension of pdf is sent as
	        	// report.pdf.
	        	response.setHeader("Content-Disposition", HttpHeaders
	        	    .getContentDisposition(FilenameUtils.getBaseName(orgFileName) + "."  + fileContext.getExtension(), true));
	        	response.setContentType(fileContext.getMimeType());
	            

	            
	            // Checks the MIME type derived from the file name, not the one returned by the
	            // context.
	            if ("application/xhtml+xml".equalsIgnoreCase(mimeType)) {
	            	Charset c = FileEncodingUtils.detectXmlEncoding(buf);
	            	response.setCharacterEncoding(c.name());
	            }
	            
	            // The whole content is read into memory so Content-Length can be set exactly
	            // before anything is written.
	            byte[] content = IOUtils.toByteArray(buf);
	            response.setContentLength(content.length);
	            myOut = response.getOutputStream();
	            IOUtils.write(content, myOut);
	            myOut.flush();
	            
	            if (fileContext.getInputStream() != null) {
	            	fileContext.getInputStream().close();	
	            }
	        	
	        } else {
	            log.warn("Plik: " + orgFileName + " (id: " + fileId + " ) nie istnieje lub nie mozna go odczytac.");
	        }
	        
        } catch (ReadFileEventException ex) {
        	log.warn(ex.getMessage());
        	response.setContentType("text/plain;charset=UTF-8");
        	myOut = response.getOutputStream();
        	// The message is encoded as UTF-8, matching the declared charset.
        	IOUtils.write(ex.getMessage().getBytes(StandardCharsets.UTF_8), myOut);
        	myOut.flush();
        	
        } catch (Exception e) {
        	
        	// Matched by class name rather than by type, so no container class is imported; client
        	// disconnects are logged at info level, not as errors.
        	if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
        		log.info("The user probably has closed the browser window \n" + ExceptionUtils.getStackTrace(e));
        	} else {
        		log.error(e.getMessage(), e);
        	}
		
        } finally {
        	// Each close is guarded on its own so a failure closing one stream does not skip the
        	// others.
        	try {
        		if (buf != null) {
        			buf.close();
        		}
	        } catch (IOException e) {
	        	log.error(e.getMessage(), e);
	        }        
	        try {
	        	if (fis != null) {
	        		fis.close();	
	        	}
	            
	        } catch (IOException e) {
	            log.error(e.getMessage(), e);
	        }
	        try {
	            if (myOut != null) {
	            	myOut.close();	
	            }
	            
	        } catch (IOException e) {
	            log.error(e.getMessage(), e);
	        }
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
    	log.info("****************************** ShowFileServlet.doPost ********************");
        // POST requests are served exactly like GET, with the same parameters.
        doGet(request, response);
    }
}
