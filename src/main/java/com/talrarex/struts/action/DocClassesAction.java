/*
 * Lists the document classes a session user may see and forwards to one of two document-class
 * pages, chosen by an experimental feature flag. Rights are checked one class at a time through
 * the authorization helper, each check on its own database connection. Each visible class has its
 * name and description replaced by translations before it reaches the page. A second lister builds
 * release candidates from the older table layer and attaches each class's directory name through
 * an id-to-directory map. Both listers start from every class and filter, so their cost grows with
 * the number of classes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocClassesAction extends Action {

	public static Logger log = Logger.getLogger(DocClassesAction.class);
    /**
     * Instance-level service used by completeDocument; getUserDocClasses fetches its own copy from
     * the factory instead.
     */
    private DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    private static final Experimental experimental = SpringContext.getBean(Experimental.class);

    /**
     * Passes an empty suffix, which selects the old-right rule where either FULL or PARTIAL grants
     * access.
     */
    public List<DocumentClass> GetDocClasses(HttpServletRequest request, String userName) {
        return getUserDocClasses(request, userName, "");
    }

    public List<DocumentClass> getDocClasses(HttpServletRequest request, String userName, String partRightType) {
        // The dot is always prepended, so the suffix reaching getUserDocClasses is never blank and
        // only FULL grants access; for "edit" and class id 7 the checked right is
        // System.Archive.DocClasses.7.edit.
        return getUserDocClasses(request, userName, "." + partRightType);
    }

    private List<DocumentClass> getUserDocClasses(HttpServletRequest request, String userName, String partRightType) {
        log.info("GetDocClasses");
        List<DocumentClass> userDocClasses = new ArrayList<>();
        // A null result from the service yields an empty list rather than an exception.
        List<DocumentClass> allDocClasses = ServiceFactory.getDocumentClassService().getAll();

        if (allDocClasses != null) {
            for (DocumentClass docClassTable : allDocClasses) {
                int rightResult = getRightResult(docClassTable, userName, partRightType);
                // isNotBlank tells the two callers apart: "" from GetDocClasses takes the branch
                // that also accepts PARTIAL, and any other suffix requires FULL.
                if (StringUtils.isNotBlank(partRightType)){ //new right
                    if (rightResult == Authorization.FULL) {
                        userDocClasses.add(completeDocument(docClassTable));
                    }
                } else { //old right
                    if (rightResult == Authorization.FULL || rightResult == Authorization.PARTIAL) {
                        userDocClasses.add(completeDocument(docClassTable));
                    }
                }
            }
        }

        return userDocClasses;
    }

    /**
     * Builds the right key from the class id plus the suffix, so id 7 with an empty suffix gives
     * System.Archive.DocClasses.7. A fresh connection is opened and closed for every class. An
     * SQLException is logged and treated as NONE, so that class is hidden rather than the request
     * failing.
     */
    private int getRightResult(DocumentClass docClassTable, String userName, String partRightType) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            String rightType = "System.Archive.DocClasses." + docClassTable.getId() + partRightType;
            return Authorization.checkRight(connection, rightType, userName, false, false);
        } catch (SQLException e) {
            log.error("Error while checking rights", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
        return Authorization.NONE;
    }

    /**
     * Mutates and returns the same object: the name and description loaded with the class are
     * overwritten by the translated values.
     */
    private DocumentClass completeDocument(DocumentClass docClassTable) {
        docClassTable.setName(
                documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.NAME));

        docClassTable.setDescription(
                documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.DESCRIPTION));
        return docClassTable;
    }
	
	public ArrayList GetDocClassesForRelease(HttpServletRequest request,String sUserName)
	{
		log.info("GetDocClassesForRelease");
		DBManagement dbm = new DBManagement(request);
		ArrayList alDocClasses = dbm.GetAllDocClasses();
        ArchiveStorageService as =  ServiceFactory.getArchiveStorageService();
        List<Directory> dirs = as.getAllDirectories();
        ArrayList alOutDocClasses = new ArrayList();
        Directory directoriesTable;
        // Directories are keyed by their id as a string, so each class's getDocClassDirectoryId
        // can be matched without rescanning the list.
        HashMap<String, Directory> hmDirectories = new HashMap();
        String sDocClassDirId = "";
        DocClassTable docClassTable;
        for(int i=0;i<dirs.size();i++)
        {
        	directoriesTable = dirs.get(i);
        	hmDirectories.put(directoriesTable.getId().toString(),directoriesTable);
        }
		if(alDocClasses!= null)
			for(int i =0;i<alDocClasses.size();i++)
			{
				docClassTable = (DocClassTable)alDocClasses.get(i);
				// Starts at NONE so the value is defined before the check; an exception from the
				// check is not caught here and propagates once the connection is closed.
				int iReleaseArchiveRight =Authorization.NONE;
				Connection connection = null;
				try
				{
					connection =DBManagement.ConnectToDB();
					iReleaseArchiveRight = Authorization.CheckRight("System.Archive.DocClasses."+docClassTable.getId() + ".release.archive", sUserName, false, connection);
				}
				finally
				{
					DBManagement.CloseConnection(connection);
				}
				// Release uses the old-right rule: FULL or PARTIAL on the .release.archive right
				// includes the class, and the directory name is then copied onto it from the map.
				if(iReleaseArchiveRight == Authorization.FULL ||
						   iReleaseArchiveRight == Authorization.PARTIAL)
				{
					sDocClassDirId = docClassTable.getDocClassDirectoryId().toString();
					directoriesTable = hmDirectories.get(sDocClassDirId);
					docClassTable.setDocClassDirectoryName(directoriesTable.getDirectoryName());
					alOutDocClasses.add(docClassTable);					
				}
			}
		
		log.info("GetDocClassesForRelease OK");
		return alOutDocClasses;
	}
	
	public ActionForward execute(ActionMapping mapping,
								 ActionForm form,
								 HttpServletRequest request,
								 HttpServletResponse response) {
		
		
		log.info("******************************DocClassesAction********************");
		// getSession(false) does not create a session, so a visitor with no session or no username
		// attribute is sent to the welcome forward.
		HttpSession session = request.getSession(false);
		if(session != null){
			if(session.getAttribute("username")!=null){
				String sUserName = (String)session.getAttribute("username");
				int iPageSize;
				iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
				// Uses the old-right listing, so a PARTIAL right also shows a class on this page.
				List<DocumentClass> alDocClasses = GetDocClasses(request,sUserName);
				log.info("alDocClasses size:" + alDocClasses.size());
				request.setAttribute("alDocClasses",alDocClasses);
				request.setAttribute("iPageSize",iPageSize);
				
				// The flag only changes which forward is taken; both targets receive the same
				// alDocClasses and iPageSize attributes.
				boolean isNewDocClassViewFeatureEnabled = experimental.hasFeature(ExperimentalFeature.NEW_DOC_CLASS_VIEW);
				return isNewDocClassViewFeatureEnabled ? mapping.findForward("showNewDocClassView") : mapping.findForward("showDocClasses");
			}
			else{
				return mapping.findForward("welcome");
			}
		}
		else{
				return mapping.findForward("welcome");
		}
		
	}
}
