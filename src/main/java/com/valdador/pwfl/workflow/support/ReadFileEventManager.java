package com.valdador.pwfl.workflow.support;

import com.talrarex.util.MimeTypeResolver;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs the read handlers (ReadFileEventHandler beans) on an archive file being served.
 */
public final class ReadFileEventManager {

	private ReadFileEventManager() {
	}

	/** The context of the plain content after every handler has seen it. */
	public static OpenedFileContext execute(InputStream is, WfFile file, String mimeType, String processId, String activityId,
			String userName) throws ReadFileEventException {
		OpenedFileContext context = new OpenedFileContext(file, is, FilenameUtils.getExtension(file.getFileName()), mimeType,
				processId, activityId, userName);
		if (SpringContext.getInstance() != null) {
			for (ReadFileEventHandler handler : SpringContext.getInstance().getBeansOfType(ReadFileEventHandler.class).values()) {
				handler.onRead(context);
			}
		}
		return context;
	}

	/**
	 * Reads the stored file (uncompressed, decrypted, with its Word properties) for the request's user,
	 * process (parameter processId) and activity (activityId), and runs the handlers.
	 */
	public static OpenedFileContext execute(HttpServletRequest request, WfFile file) throws Exception {
		InputStream fileStream = new FileInputStream(file.getFullPath());
		InputStream is = fileStream;
		try {
			is = ZipArchiverManager.uncompress(is, file);
			is = CipherManager.decryptFile(is, file);
			is = MSWordFileCustomProperties.addProperties(is, file);
			HttpSession session = request.getSession(false);
			String userName = session == null ? null : (String) session.getAttribute("username");
			return execute(is, file, MimeTypeResolver.resolve(file.getFileName()), request.getParameter("processId"),
					request.getParameter("activityId"), userName);
		} catch (Exception e) {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fileStream);
			throw e;
		}
	}
}
