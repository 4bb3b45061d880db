/*
 * Replaces the stored content of an existing file, then shows the same process activity again. It
 * requires a session with a username and loads the file record by id. Only if the user may modify
 * files of that file's document class does it save the upload to disk, update the record and
 * delete the old disk file. It then calls ProcesActivityAction with the same mapping, form,
 * request and response.
 */
package com.talrarex.struts.action;

import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.StrutsUploadForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.UploadFile;
import com.talrarex.util.documents.DocumentUpload;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReplaceFileAction extends Action {
	public static Logger log = Logger.getLogger(ReplaceFileAction.class);
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ReplaceFileAction********************");

		new I18N(request);

		StrutsUploadForm strutsUploadForm;	

		HttpSession session = request.getSession(false);

		// Without a session or a logged-in username nothing is read from the form.
		if (session == null || session.getAttribute("username") == null) {			
			return mapping.findForward("disconnect");
		}

		strutsUploadForm = (StrutsUploadForm)form;
		// This form field carries the id of the file record, which is parsed as a Long for
		// GetFile.
		String sId = strutsUploadForm.getDocclassId();
		
		FilesManager fileManager = new FilesManager();
		Files file = fileManager.GetFile(new Long(sId));

		// The old path is built before setName changes the record, so the previous disk file can
		// still be deleted afterwards.
		String sOldFilePath = file.getPath()+file.getName();
		// a file is replaced only by a user with the right to modify the files of its document class
		WfFile wfFile = SpringContext.getBean(FileService.class).getFile(file.getId(), "documentClass");
		// A file with no document class can never be modified.
		boolean mayModify = wfFile.getDocumentClass() != null
				&& Authorization.hasRightsToModifyFile((String) session.getAttribute("username"), wfFile.getDocumentClass().getId());
		// A denial only sets an error message; the request still goes on to show the activity
		// again.
		if (!mayModify) {
			request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_modyfikowac_plik"));
			request.setAttribute("messageType", "error");
		}

		//activityId i processId potrzebne aby mozna bylo jeszcze raz wejsc
		//do akcji ProcesActivityAction gdzie to wszystko sie dzieje
		String activityId = strutsUploadForm.getActivityId();
		String processKey = strutsUploadForm.getProcessKey();

		new StringBuffer();
		
		long sizeInBytes = strutsUploadForm.getTheFile().getFileSize();
		String fileName = strutsUploadForm.getTheFile().getFileName();
		try
		{
			// Nothing is saved when the right is missing or the uploaded file has an empty name.
			if(mayModify && strutsUploadForm!=null && strutsUploadForm.getTheFile().getFileName().length()>0) {
				UploadFile uploadFile = null;
				// The name stored on disk comes back from saveOnDisc, while the user's original
				// file name is kept separately as org_name.
				uploadFile = DocumentUpload.saveOnDisc(strutsUploadForm.getTheFile().getInputStream(), sId, strutsUploadForm.getTheFile().getFileName());
				file.setSize(sizeInBytes);
				file.setName(uploadFile.getFileName());
				file.setOrg_name(fileName);
				fileManager.changeFile(file);

				// The old disk file is removed only after the record points to the new one.
				File f = new File(sOldFilePath);
				f.delete();
			}
			
		}        
		catch (Exception e)
		{
			// Any failure while saving logs the error and returns a null forward, so no activity
			// page is shown.
			log.error(e.getMessage(),e);
			return null;
		}
		

		try {
			// These attributes let ProcesActivityAction find the activity and process to display
			// again.
			request.setAttribute("activityId", activityId);
			request.setAttribute("processId", processKey);
			ProcesActivityAction procesActivityAction = new ProcesActivityAction();
			return procesActivityAction.execute(mapping, form, request, response);	
		}

		catch(Exception e) {
			log.error(e.getMessage(),e);
		}
		
		return null;
	}

}
