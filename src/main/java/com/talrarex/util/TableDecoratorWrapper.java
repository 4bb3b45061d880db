/*
 * Renders the HTML and JavaScript for the action columns of displaytag tables. Each public getter
 * reads the current row through getCurrentRowObject, casts it to the row type its table holds, and
 * returns one of three things: an anchor string, a bare query string for a hidden column, or plain
 * text. Labels come from an I18N instance that init rebinds to the current request, and history
 * and detail links carry a value from the ShaKey bean. Most anchors call
 * AjaxJspTag.PreFunctionUpdateInvoke to load a .do URL into a page element, often behind a confirm
 * dialog, and generateAjaxActionLink builds that pattern from an Action class name. The bLeft flag
 * is state shared across rows: each viewer link reads it and then flips it.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.action.DeleteDocClassConditionalProtectionAction;
import com.talrarex.struts.action.DeleteDocClassProtectionAction;
import com.talrarex.struts.action.DeleteProcessDocumentClassAction;
import com.talrarex.struts.action.plugins.DeletePluginRightAction;
import com.talrarex.struts.action.plugins.PluginConfigurationAction;
import com.talrarex.struts.action.plugins.UninstallPluginAction;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassesAssociationTable;
import com.valdador.pwfl.web.dto.archive.RootDirectoryDto;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.api.RootException;

/**
 * Extends displaytag's TableDecorator, so a column whose property is xxx is filled by calling
 * getXxx on this decorator for the current row. Instance fields keep their values between calls on
 * the same instance, which is what lets bLeft alternate from row to row.
 */
public class TableDecoratorWrapper extends TableDecorator {

	/**
	 * Starts false. Each viewer-link getter passes its current value to the client Viewer function
	 * and then inverts it. With one such column, the first row gets false, the second true and the
	 * third false again.
	 */
	private boolean bLeft = false;
	/**
	 * Shared by all instances. Errors from rebuilding the query string, from parsing parameters
	 * and from right checks are written here instead of being rethrown.
	 */
	public static Logger log = Logger.getLogger(TableDecoratorWrapper.class);
	/**
	 * Resolves each localized label by its message key. init replaces it with an instance built
	 * from the request, so labels follow that request rather than the default created in the
	 * constructor.
	 */
	private I18N oMessage;
	/**
	 * Looked up from the Spring context once per decorator. Its get result for a process or
	 * activity id is appended as the key parameter on history and detail links.
	 */
	private ShaKey key = SpringContext.getBean(ShaKey.class);
	/**
	 * These six fields hold displaytag's request parameter names for sort order (o), sort column
	 * (s) and page (p) of the tables with ids task and group. ParamEncoder derives each name from
	 * the table id, so it matches the name those tables' paging and sorting links put into the
	 * request.
	 */
	private String TASK_ORDER = new ParamEncoder("task")
			.encodeParameterName("o");
	private String GROUP_ORDER = new ParamEncoder("group")
			.encodeParameterName("o");
	private String TASK_SORT = new ParamEncoder("task")
			.encodeParameterName("s");
	private String GROUP_SORT = new ParamEncoder("group")
			.encodeParameterName("s");
	private String TASK_PAGE = new ParamEncoder("task")
			.encodeParameterName("p");
	private String GROUP_PAGE = new ParamEncoder("group")
			.encodeParameterName("p");

    /**
     * Builds a default I18N so the field is never null. init replaces it before rows are rendered.
     */
    public TableDecoratorWrapper() {
		oMessage = new I18N();
	}

	@Override
	public void init(PageContext pageContext, Object decorated,
            TableModel tableModel) {
		// The superclass call must run first. It stores the page context, the decorated list and
		// the table model that getPageContext, getDecoratedObject and getCurrentRowObject return
		// later.
		super.init(pageContext, decorated, tableModel);
		// The cast assumes an HTTP request, which is what a JSP page context holds in a servlet
		// container.
		oMessage = new I18N((HttpServletRequest) pageContext.getRequest());
	}

	
	
    /**
     * Anchor that opens the activity for execution, passing the row's activity key and process
     * key.
     */
    public String getLink1() throws Exception {
        StrutsWfAssignment lObject = (StrutsWfAssignment) this.getCurrentRowObject();
        return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+"&processKey="+lObject.getProcessKey()+"\">"
            +oMessage.getString("Wykonaj")+"</a>";
    }

    public String gethiddenLink() throws Exception {
        ActivityAssignment assignment = (ActivityAssignment)getCurrentRowObject();
        // Builds the value for a hidden column from an ActivityAssignment row. It holds the
        // activity id, process id and redirect, with the literal text amp; in front of each later
        // name. When the request has a query string, that string is URL-encoded and appended after
        // a question mark.
        StringBuilder hiddenLink = new StringBuilder();
        hiddenLink.append("activityId=");
        hiddenLink.append(assignment.getActivityId());
        hiddenLink.append("amp;processKey=");
        hiddenLink.append(assignment.getProcessId());
        hiddenLink.append("amp;redirect=");
        hiddenLink.append(assignment.getRedirect());

        try {
            ServletRequest request = this.getPageContext().getRequest();        

            if (request instanceof HttpServletRequest) {

                String queryString = ((HttpServletRequest)request).getQueryString();

                // The decorated object is the table's full list. Its size tells whether the row
                // being rendered is the only one left.
                int resultsCount = ((List<?>) getDecoratedObject()).size();

                if (queryString != null) {

                    // With at most one result, acting on this row may leave the current page
                    // empty, so the task table's page number in the query string is moved back one
                    // page. For example, p=3 becomes p=2, while page 1 stays as it is.
                    if (resultsCount <= 1) {

                        String pageNumberParam = new ParamEncoder("task").encodeParameterName("p");

                        String pageNumberStr = request.getParameter(pageNumberParam);            

                        if (pageNumberStr != null) {

                            // A non-numeric page value throws NumberFormatException here. The
                            // catch below logs it, and the link is returned without the query
                            // part.
                            int pageNumber = Integer.parseInt(pageNumberStr);

                            if (pageNumber > 1) {
                                queryString = queryString.replaceAll(pageNumberParam + "=" + pageNumber, pageNumberParam + "=" + (pageNumber - 1));
                            }
                        }
                    }
                    // Encoding keeps the whole original query string as one value inside the
                    // hidden link, so its own & and = characters do not split the outer
                    // parameters.
                    queryString = URLEncoder.encode(queryString, "UTF-8");
                    hiddenLink.append("?" + queryString);
                    
                }
            }
        } catch(Exception ex) {
        	// Any exception in this block is logged only. The base parameters appended before the
        	// try are still returned.
        	log.error(ex);
        } 
        
        return hiddenLink.toString();
    }
    
    
    
    /**
     * Hidden-column value for a document class row: only the docclassId parameter, with no anchor.
     */
    public String gethiddenDocClassLink() throws Exception {
    	DocumentClass lObject = (DocumentClass) this.getCurrentRowObject();
                
        return "docclassId="+lObject.getId();
    }
    
    public String gethiddenDocumentLink() throws Exception {
    	DocumentData lObject = (DocumentData) this.getCurrentRowObject();
                
        // The file id goes through Tools.encodeStringBase64 before it is used as the fileName
        // parameter. The ShowFile links in this class encode it the same way.
        return "fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()));
    }
    
    public String getHiddenSearchViewFromUserLink() throws Exception {
    	UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
                
        // Hidden-column value that names a saved search view by its id.
        return "viewId="+lObject.getId();
    }
    
    public String getHiddenUseReportsLink() throws Exception {
    	ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
                
        // Hidden-column value that names a report by its id.
        return "reportId="+lObject.getId();
    }
    
    /**
     * Every report gets an HTML link. Only reports whose type compares equal to REPORT_TYPE_JASPER
     * also get pdf and xls links.
     */
    public String getReportLink(){
    	ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
    	StringBuilder sbLink = new StringBuilder();
    	
    	sbLink.append("<a href=\"CreateSavedReport.do?reportId=");
    	sbLink.append(lObject.getId().toString());
    	sbLink.append("&reportType=html\">");
    	sbLink.append(oMessage.getString("Wejdz"));
    	sbLink.append("</a>");
    		
    	// The null check comes first, so reports without a type get only the HTML link instead of
    	// failing in compareTo.
    	if( lObject.getReportType() != null && lObject.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) ==0){
    		sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
        	sbLink.append(lObject.getId().toString());
        	// The onclick masks the browser window and removes the mask after 2000 ms while the
        	// export request is sent.
        	sbLink.append("&reportType=pdf\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
        	sbLink.append("pdf");
        	sbLink.append("</a>");
        
        	sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
        	sbLink.append(lObject.getId().toString());
        	sbLink.append("&reportType=xls\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
        	sbLink.append("xls");
        	sbLink.append("</a>");
    	}
    	
        return sbLink.toString();
    }
    
    /**
     * Assembles the action bar for an ExtendedDocumentData row in a fixed order: show, edit,
     * delete, check-out, then send and undo. Segments are separated by " | ", and each is added
     * only when its condition holds.
     */
    public String getDocumentActionLink() {
    	ExtendedDocumentData lObject = (ExtendedDocumentData) this.getCurrentRowObject();
    	// Viewer receives bLeft as it is before the flip below.
    	String sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+this.bLeft+"); return false;\">"
        +oMessage.getString("Pokaz")+"</a>";
        
        
        // Flipping after each call makes adjacent rows alternate the second Viewer argument.
        if(this.bLeft==true) {
        	this.bLeft = false;
        } else {
        	this.bLeft = true;
        }
        
        // Rights are packed bit fields: bits 0-1 hold the delete field and bits 2-3 the modify
        // field. A right counts as granted only when its field equals 1, which makes the
        // subtraction give zero. For lRight = 5 (binary 0101), both fields are 1, so both rights
        // are granted. For 6 (0110), the delete field is 2, giving 1, so only modify is granted.
        long lRight = lObject.getLDocumentRights();
        long lDeleteRight = (lRight & (long)3)-1;
        long lModifyRight = ((lRight & (long)12)/(long)4)-1;
        
        FileVersions fileVersions = lObject.getFileVersions();
        // A document without version data counts as not being edited and as having no checkout
        // user.
        String state = (fileVersions == null) ? null : fileVersions.getState();
        String checkout_user = (fileVersions == null) ? null : fileVersions.getCheckout_user();
        
        // Edit state is recognized by matching the state string to the string form of
        // FileVersions.State.STATE_EDIT.
        final boolean STATE_EDIT = (state != null && state.equals(FileVersions.State.STATE_EDIT.toString()));
        final boolean IS_NEWEST = lObject.isNewest();
        final boolean hasModifyRights = (lModifyRight==0);
        
        // Editing is offered only on the newest version. Older versions can still be deleted when
        // the delete right is granted.
        if ( hasModifyRights && IS_NEWEST ) {
            // Single quotes are removed from the title because the whole onclick value is
            // delimited by single quotes.
            sLink += " | <a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""+ oMessage.getString("Zmiana_dokumentu").replace("'", "") +"\",\"EditDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\"); return false;'>"
                +oMessage.getString("Zmien")+"</a>";
        }

        if (lDeleteRight==0) {

            // When an older version is deleted, the dialog also warns that newer versions are
            // removed. The \\n is written so that the JavaScript string contains a newline escape.
            String question = oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?";
            if (!IS_NEWEST) {
                question += " \\n " + oMessage.getString("Usuniete_zostana_rowniez_nowsze_wersje_dokumentu") + ".";
            }
            
            ServletRequest request = this.getPageContext().getRequest();
            
            // The delete request repeats the table's page, sort and order parameters from the
            // current request, so the refreshed list keeps its page and ordering. Each parameter
            // is empty when absent or not an integer.
            sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+question+"\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"&fileId="+lObject.getLFileId()+this.buildPageParameter(request)+this.buildSortParameter(request)+this.buildOrderParameter(request)+"\",	id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
            
        }
        
        // Check-out is offered when the file is not already being edited and the user may modify
        // it. One click both sends the check-out request and opens the file with applet=true in a
        // new window.
        if (!STATE_EDIT && hasModifyRights) {
            String newWindow = "window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"&applet=true\");";
            
            String path = "CheckOutFile.do?fileId="+lObject.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \""+ path +"\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });"
                                + newWindow;
            sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
        }

        
        final String currentUser = lObject.getCurrentUser();
        // StringUtils.equals is null-safe: two null names count as equal, and a single null counts
        // as different.
        boolean isCurrentUserCheckoutUser = StringUtils.equals(checkout_user, currentUser);
        boolean hasGlobalArchiveRights = Authorization.hasGlobalArchiveRights(currentUser);
        // Users with global archive rights see these controls on files checked out by someone
        // else. Only the checkout user who also has modify rights gets the send link, while every
        // user who passes this test gets the undo link.
        if (STATE_EDIT  &&  (hasGlobalArchiveRights || isCurrentUserCheckoutUser)) {
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?fileId="+lObject.getLFileId()+"&documentId="+lObject.getLDocumentId()+"&classId="+lObject.getLDocClassId()+"\",  id: \"documents\", "
            					+ "preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
            String undoOnclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?fileId="+lObject.getLFileId()+"\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
            
            if (hasModifyRights  &&  isCurrentUserCheckoutUser) {   /* zapisanie - jeśli user to posiada uprawnienia do edycji i dokument jest zablokowany przez tego usera */  
            	sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick);
            }
            
            sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", undoOnclick);
        }
        
        return sLink;
        
    }

    /**
     * For DocumentData rows it builds show, edit and delete links. Rows of any other type are cast
     * to ExtendedDocumentData and also get the newest-version and check-out rules used by
     * getDocumentActionLink. Neither branch adds page or sort parameters to the delete request.
     */
    public String getOldDocumentActionLink() {
    	Object object = this.getCurrentRowObject();
    	if (object instanceof DocumentData) {
    		DocumentData lObject = (DocumentData) this.getCurrentRowObject();

    		String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+this.bLeft+")> "
    				+oMessage.getString("Pokaz")+"</A>";


    		if(this.bLeft==true) {
    			this.bLeft = false;
    		} else {
    			this.bLeft = true;
    		}
    		
    		long lRight = lObject.getLDocumentRights();
    		// Same bit decoding as in getDocumentActionLink: each right requires its two-bit field
    		// to equal 1.
    		long lDeleteRight = (lRight & (long)3)-1;
    		long lModifyRight = ((lRight & (long)12)/(long)4)-1;

    		if (lModifyRight==0) {
    			// Here the edit link freezes the screen and loads the form into the documents
    			// element, instead of opening a modal window.
    			sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"
    					+oMessage.getString("Zmien")+"</a>";
    		}

    		if (lDeleteRight==0) {
    			sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
    					+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"
    					+oMessage.getString("Usun")+"</a>";
    		}

    		return sLink;
    	} else {
    		ExtendedDocumentData lObject = (ExtendedDocumentData) this.getCurrentRowObject();

    		String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+this.bLeft+")> "
    				+oMessage.getString("Pokaz")+"</A>";


    		if(this.bLeft==true) {
    			this.bLeft = false;
    		} else {
    			this.bLeft = true;
    		}
    		
    		long lRight = lObject.getLDocumentRights();
    		long lDeleteRight = (lRight & (long)3)-1;
    		long lModifyRight = ((lRight & (long)12)/(long)4)-1;
    		
    		// From here on, the branch repeats the version-state logic of getDocumentActionLink,
    		// but the AJAX results target the documents element.
    		FileVersions fileVersions = lObject.getFileVersions();
    		String state = (fileVersions == null) ? null : fileVersions.getState();
    		String checkout_user = (fileVersions == null) ? null : fileVersions.getCheckout_user();
    		
    		final boolean STATE_EDIT = (state != null && state.equals(FileVersions.State.STATE_EDIT.toString()));
    		final boolean IS_NEWEST = lObject.isNewest();
    		final boolean hasModifyRights = (lModifyRight==0);
    		
    		if ( hasModifyRights && IS_NEWEST ) {
    			sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"
    					+oMessage.getString("Zmien")+"</a>";
    		}
    		
    		if (lDeleteRight==0) {
    			sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
    					+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"&fileId="+lObject.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"
    					+oMessage.getString("Usun")+"</a>";
    		}
    		
    		if (!STATE_EDIT && hasModifyRights) {
                String newWindow = "window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"&applet=true\");";

    			String path = "CheckOutFile.do?fileId="+lObject.getLFileId();
    			String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \""+ path +"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });"
                                    + newWindow;
                
    			sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
    		}
    		
    		final String currentUser = lObject.getCurrentUser();
                boolean isCurrentUserCheckoutUser = StringUtils.equals(checkout_user, currentUser);
                boolean hasGlobalArchiveRights = Authorization.hasGlobalArchiveRights(currentUser);
    		if (STATE_EDIT  &&  (hasGlobalArchiveRights || isCurrentUserCheckoutUser)) {
    			// This check-in request carries the document and class ids, without a fileId
    			// parameter.
    			String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?documentId="+lObject.getLDocumentId()+"&classId="+lObject.getLDocClassId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
    			String undoOnclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?fileId="+lObject.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
    			
    			if (hasModifyRights  &&  isCurrentUserCheckoutUser) {   /* zapisanie - jeśli user to posiada uprawnienia do edycji i dokument jest zablokowany przez tego usera */
    				sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick);
    			}
    			
    			sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", undoOnclick);
    		}
    		
    		return sLink;
    	}
    }

    /**
     * Renders an info icon that opens a popup at the click position. When the row's document class
     * takes part in any class association, it adds a second icon showing the count of associated
     * documents.
     */
    public String getDocumentInfoLink() throws Exception {
        Object currentRow = this.getCurrentRowObject();
        // A row may be a document itself or an activity variable that wraps one. Any other type
        // fails the cast.
        ExtendedDocumentData lObject = currentRow instanceof ExtendedDocumentData
                ? (ExtendedDocumentData) currentRow
                : ((ActivityVariable) currentRow).getExtendedDocumentData();
        String url ="ShowDocumentInformation.do?fileId="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"&docClassId="+lObject.getLDocClassId();
        String script = "showPopup('"+ url +"', '"+ oMessage.getString("Informacje_o_dokumencie") +"', event.pageX, event.pageY, {width: 330}); return false;";
        String sRet = "<div style=display:flex><a href=\"#\" style=\"margin-right: 5px; \" onclick=\""+ script +"\"><div class=\"dvnt-icon-info-circle dvnt-blue-icon info-link\"></div></a>";
        String associatedDocsLink = "";

        DocumentClassAssociationService documentClassAssociationService = SpringContext.getBean(DocumentClassAssociationService.class); 
        // Associations are collected where the class is the parent and where it is the child, each
        // with bounds 0 and Integer.MAX_VALUE. The second query receives the id boxed as Long.
        List<DocumentClassAssociation> al = documentClassAssociationService.findByProperty("parentClass.id", lObject.getLDocClassId(), 0, Integer.MAX_VALUE);
        al.addAll(documentClassAssociationService.findByProperty("childClass.id", Long.valueOf(lObject.getLDocClassId()), 0, Integer.MAX_VALUE));
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        // The user's page size setting is forwarded to the associated documents popup. It falls
        // back to 20 when the setting is missing or blank.
        String pageSize = userSettingsService.getSetting(lObject.getCurrentUser(), UserSettingsService.UserSetting.PAGE_SIZE);
        
        if(StringUtils.isBlank(pageSize)) {
        	pageSize = "20";
        }
        
        if(al.size()>0){
        	String associatedDocsScript = "showAssociatedDocsPopup('"+ String.valueOf(lObject.getLFileId()) +"','"+ lObject.getLDocClassId() +"','"+ pageSize +"',{width: 700}); return false;";
        	// Counting runs only when associations exist. A zero count renders a greyed link with
        	// pointer events disabled, so the popup cannot be opened from it.
        	Integer documentsCount = documentClassAssociationService.getAllAssociatedDocumentsForClass(lObject.getLDocClassId(), lObject.getLFileId(), lObject.getCurrentUser()).size();
            if(documentsCount > 0)
        		associatedDocsLink = "<a href=\"javascript://nop/\" onclick=\""+ associatedDocsScript +"\" style=display:flex;><div class=\"dvnt-icon-copy dvnt-gray-icon info-link\"></div>("+ documentsCount +")</a>";
        	else
        		associatedDocsLink = "<a style=pointer-events:none;opacity:0.5;cursor:default;display:flex;><div class=\"dvnt-icon-copy dvnt-gray-icon info-link\"></div>("+ documentsCount +")</a>";
            
        } 

        // The flex div opened in sRet is closed here whether or not the association link was
        // added.
        return sRet + associatedDocsLink + "</div>";
    }
    
    /**
     * Delete asks for confirmation and refreshes associated-classes-table. Edit opens a modal
     * window 900 pixels wide.
     */
    public String getClassAssociationLink(){
    	DocumentClassesAssociationTable lObject = (DocumentClassesAssociationTable) this.getCurrentRowObject();
        String sLink = "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteClassAssociation.do?associationId="
        +lObject.getId()+"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(),id: \"associated-classes-table\" })):(false)'>"
        +oMessage.getString("Usun")+"</a> | " +"<a href=\"javascript://nop/\" " +
        		 "onclick='PW.ui.ModalWindow.show( \""+ oMessage.getString("Zmiana_indeksu").replace("'", "") +"\",\"EditClassAssociation.do?classAssociationId="+lObject.getId()+"\",{width:900}); return false;'>"+
                    oMessage.getString("Edytuj")+"</a>";
  
        return sLink;
    }

    public String gethiddenProcessDocumentLink() throws Exception {
    	SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
                
        // The file id is used as it is here, without the encodeStringBase64 step applied in
        // gethiddenDocumentLink.
        return "fileName="+lObject.getFileId();
    }

	/**
	 * Viewer link for a process search row. Like the other viewer links, it reads bLeft and then
	 * flips it.
	 */
	public String getDocumentLink() throws Exception {
		SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
		String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getFileId())) + "'," + this.bLeft + ")> "
				+ oMessage.getString("Pokaz_obraz")+"</A>";

		if (bLeft == true) {
			bLeft = false;
		} else {
			bLeft = true;
		}

		return sLink;
	}

    
    public String getProcessViewLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        
        // Builds three plain links. History carries the ShaKey value for the process key, abort
        // has no confirmation, and delete asks for confirmation before following the link.
        return "<a href=\"ShowProcessHistory.do?ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getProcessKey())+"\">"
            +oMessage.getString("Historia")+"</a> | <a href=\"AbortProcess.do?ProcessId="+lObject.getProcessKey()+"\">"
            +oMessage.getString("Anuluj")+"</a> | <a onclick=\"javascript:return confirm('"+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?')\" href=\"DeleteProcess.do?ProcessId="+lObject.getProcessKey()+"\">"
            +oMessage.getString("Usun")+"</a>";
    }

    public String getTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) this.getCurrentRowObject();
        
        // Rows the user can execute link to the activity. All other rows link to the history
        // detail, which also needs the ShaKey value for the activity key.
        if(lObject.isBCanUserExecute()) {
            return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+"&processKey="+lObject.getProcessKey()+"\">"
                +oMessage.getString("Wykonaj")+"</a>";

        } else {
            return "<a href=\"ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+"&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey())+"\">"
            +oMessage.getString("Szczegoly")+"</a>";
        }
    }
    
    public String getTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        
        // Same choice as getTaskLink, applied to search-result rows.
        if(lObject.isBCanUserExecute()) {
            return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+"&processKey="+lObject.getProcessKey()+"\">"
                +oMessage.getString("Wykonaj")+"</a>";

        } else {
            return "<a href=\"ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+"&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey())+"\">"
            +oMessage.getString("Szczegoly")+"</a>";
        }
    }
    
    
    public String getHiddenTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        
        // Returns only the URL picked by the same rule, with ordinary & separators and no anchor.
        if(lObject.isBCanUserExecute()) {
            return "ProcesActivity.do?activityId="+lObject.getActivityKey()+"&processKey="+lObject.getProcessKey();
                

        } else {
            return "ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+"&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey());
        }
    }
    
    
    public String getHiddenTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) this.getCurrentRowObject();
        
       // Hidden-column value with the literal text amp; in front of each later parameter name, as
       // in gethiddenLink.
       return "histActivityId="+lObject.getActivityKey()+"amp;ProcessId="+lObject.getProcessKey()+"amp;key="+key.get(lObject.getActivityKey());
    } 
    
    public String getPackageLink() throws Exception {
        PackageInfo lObject = (PackageInfo) this.getCurrentRowObject();
        
        // Three actions on a package: refresh, header-only refresh (actionType=packageHeader) and
        // delete after confirmation. All three load their result into tabContent1.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId="+lObject.getId()+"\",	id: \"tabContent1\" }); return false;'>"+oMessage.getString("Odswiez")+"</a> | <a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId="+lObject.getId()+"&actionType=packageHeader\",  id: \"tabContent1\" }); return false;'>"+oMessage.getString("Odswiez_naglowek")+"</a> | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePackage.do?pkgId="+lObject.getId()+"\",	id: \"tabContent1\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
       
    public String getMapLink() throws Exception {
        MapInfo lObject = (MapInfo) this.getCurrentRowObject();
        log.info("Ok1");
        String sUserName = lObject.getM_sUserName();
        // Only spaces in the user name are replaced by %20 before it goes into the delete URL;
        // other characters pass unchanged. For example, the name A B becomes A%20B.
        sUserName = sUserName.replaceAll("[ ]", "%20");
        log.info("sUserName:"+sUserName);
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteMap.do?pkgId="+lObject.getM_sPkgId()+"&procDefId="+lObject.getM_sProcDefId()+"&partId="+lObject.getM_sParticipantId()+"&userId="+sUserName+"\",	id: \"tabContent1\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
    
    public String getProcessInfoLink() throws Exception {
        SearchProcessVariable searchProcessVar = (SearchProcessVariable) this.getCurrentRowObject();
        searchProcessVar.getProcessName();
        
        // The tooltip table is placed inside a single-quoted JavaScript string within a
        // double-quoted onmouseover attribute. Each value is therefore passed through
        // escapeTooltipValue, while the labels come straight from the message bundle.
        String sToolTipText = "<table>"
            +"<TR><TD>"+oMessage.getString("Nazwa_procesu")+":</TD><TD>"+escapeTooltipValue(searchProcessVar.getProcessName())+"</TD></TR>"
            +"<TR><TD>"+oMessage.getString("Opis_procesu")+":</TD><TD>"+escapeTooltipValue(searchProcessVar.getProcessDescription())+"</TD></TR>"
            +"<TR><TD>"+oMessage.getString("Inicjator")+":</TD><TD>"+escapeTooltipValue(searchProcessVar.getProcessInitiator())+"</TD></TR>"
            +"<TR><TD>"+oMessage.getString("Data_rozpoczecia")+":</TD><TD>"+escapeTooltipValue(searchProcessVar.getProcessStartTime())+"</TD></TR>"
            +"<TR><TD>"+oMessage.getString("Data_zakonczenia")+":</TD><TD>"+escapeTooltipValue(searchProcessVar.getProcessFinishTime())+"</TD></TR>"
            +"</TABLE>";
        
        return "<a href=\"#\" onmouseover=\"Tip('"+sToolTipText+"',CLOSEBTN, true,CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'], STICKY, true,"
            +"TITLE, '"+oMessage.getString("Informacje_o_procesie")+"')\""+"><div class=\"dvnt-icon-info-circle dvnt-blue-icon info-link\"></div></a>";
    }

    /**
     * Applies three layers for text that a script shows as HTML when called from an attribute: XML
     * escaping for the tooltip markup, JavaScript escaping for the string literal, and XML
     * escaping for the attribute. For a<b, the steps give a&lt;b, then the same text, then
     * a&amp;lt;b. The browser decodes the attribute back to a&lt;b, and the tooltip shows a<b. A
     * null value becomes the text null.
     */
    private static String escapeTooltipValue(Object value) {
        return String.valueOf(escapeJsAttribute(StringEscapeUtils.escapeXml(String.valueOf(value))));
    }

    /**
     * JavaScript-escapes first and XML-escapes second, for text inside a quoted JavaScript string
     * inside an HTML attribute. For a"b, the steps give a\"b and then a\&quot;b. The browser
     * decodes the attribute to a\"b, which the script reads as a"b.
     */
    private static String escapeJsAttribute(String value) {
        return StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(value));
    }
    
    public String getRightsActionLink() throws Exception {
        MainRightsTable lObject = (MainRightsTable) this.getCurrentRowObject();
        
        // The module, submodule and element ids of the rights row are passed as plain query
        // parameters, without encoding.
        return "<a href=\"ShowDetailRights.do?moduleName="+lObject.getM_sModuleName()
            +"&subModuleName="+lObject.getM_sSubModuleName()+"&elementId="+lObject.getM_sElementId()
            +"\">"+oMessage.getString("Pokaz_uprawnienia")+"</a>";
    }

    
    public String getEditActivityLink() throws Exception {
        ActivityVariable lObject = (ActivityVariable) this.getCurrentRowObject();
        // The activity row's variable name is sent as the activityId parameter, together with the
        // process type id.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
        +"\"EditActivity.do?activityId="+lObject.getM_sVariableName()+"&procTypeId="+lObject.getSProcessId()
        +"\",	id: \"tabContent1\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>";
    }
    
    public String getTaskSettings() throws Exception {
        ActivityVariable lObject = (ActivityVariable) this.getCurrentRowObject();
        String taskName = lObject.getM_sVariableName();
        String processId = lObject.getSProcessId();
        // Opens the task settings modal, keyed by process type and by the variable name sent as
        // taskName.
        return "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""+ oMessage.getString("Ustawienia").replace("'", "") +"\",\"TaskSettings.do?procTypeId="+processId+"&taskName="+taskName+"\"); return false;'>"
        +oMessage.getString("Ustawienia")+"</a>";
    }
    
    public String getDetailRightsActionLink() throws Exception {
        return "";
    }
    
    public String getDelegationLink() throws Exception {
        SubstitutionDto delegation = (SubstitutionDto) this.getCurrentRowObject();
        // Labels come from MessageHelper rather than the request-bound I18N. Rows that are not
        // deletable get an empty cell.
        if (delegation.isDeletable())
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDelegation.do?delegationId="+delegation.getId()
            +"\",  id: \"userDelegation\" })):(false)'>"
            +MessageHelper.getMessage("Usun")+"</a>";
        else return "";
    }
    
    public String getDeviceLink() throws Exception {
    	Device lObject = (Device) this.getCurrentRowObject();
                
        // Deletes the device after confirmation and refreshes the devices element.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDevice.do?deviceId="+lObject.getId()
        +"\",	id: \"devices\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }
    
    public String getDirectoryLink() throws Exception {
    	DirectoryDto lObject = (DirectoryDto) this.getCurrentRowObject();
                
        // The directory name is XML-escaped for the data-dirname attribute. The delete URL carries
        // only the id.
        return "<a data-dirname=\""+StringEscapeUtils.escapeXml(lObject.getDirectoryName())+"\" href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDirectory.do?directoryId="+lObject.getId()
        +"\",	id: \"directories\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }
    
    public String getDocClassLink() throws Exception {
        DocumentClass lObject = (DocumentClass) this.getCurrentRowObject();
        // Builds delete, edit and move-up links. Delete and move-up refresh the docclasses
        // element, while edit loads its form into tabContent1. The edit anchor carries the
        // edit-class CSS class.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocClass.do?docClassId="+lObject.getId()
            +"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"docclasses\" })):(false)'>"
            +oMessage.getString("Usun")
        +"</a> | <a class=\"edit-class\" href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
        +"\"EditDocClass.do?docClassId="+lObject.getId()
        +"\",	postFunction: CloseFreezeScreen(), id: \"tabContent1\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>"
                + " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
        +"\"MoveUpDocClass.do?docClassId="+lObject.getId()
        +"\",	postFunction: CloseFreezeScreen(), id: \"docclasses\" }); return false;'>^</a>";
    }
    
    public String getIndexLink() throws Exception {
        IndexTable lObject = (IndexTable) this.getCurrentRowObject();
        
        // Each link carries both the index id and its document class id. Delete and move-up
        // refresh indecies-table, and edit opens a modal window 900 pixels wide.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteIndex.do?indexId="+lObject.getId()
            +"&docclassId="+lObject.getDocclassId()+"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(),id: \"indecies-table\" })):(false)'>"
            +oMessage.getString("Usun")+"</a> | "
            +"<a href=\"javascript://nop/\" " +
            		 "onclick='PW.ui.ModalWindow.show( \""+ oMessage.getString("Zmiana_indeksu").replace("'", "") +"\",\"EditIndex.do?indexId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\",{width:900}); return false;'>"+
                    oMessage.getString("Edytuj")+"</a> | "
                    +" <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
        +"\"MoveUpIndex.do?indexId="+lObject.getId()
        +"&docclassId="+lObject.getDocclassId()+"\", postFunction: CloseFreezeScreen(), id: \"indecies-table\" }); return false;'>^</a>"
        ;
    }
    
    public String getActionLink() throws Exception {
        ActionTable lObject = (ActionTable) this.getCurrentRowObject();
        
        // Delete refreshes the actions element after confirmation. Change opens a modal window
        // titled from the message key, with single quotes removed.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteAction.do?actionId="+lObject.getId()
            +"&docclassId="+lObject.getDocclassId()+"\",	id: \"actions\" })):(false)'>"
            +oMessage.getString("Usun")+"</a> | " +
            		"<a href=\"javascript://nop/\" " +
            		"onclick='PW.ui.ModalWindow.show( \""+ oMessage.getString("Zmiana_akcji").replace("'", "") +"\",\"EditAction.do?actionId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\"); return false;'>"+
                    oMessage.getString("Zmien")+"</a>";
    }
    

    public String getLinkLink() throws Exception { 
        Link lObject = (Link) this.getCurrentRowObject(); 

        // Delete refreshes the links element. Edit loads its form into tabContent1 without
        // confirmation.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" 
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?" 
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLink.do?linkId="+lObject.getId() 
        +"\",	id: \"links\" })):(false)'>" 
        +oMessage.getString("Usun")+"</a> | "
                
                +"<a href=\"javascript://nop/\" " +
                    "onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditLink.do?linkId="+lObject.getId() 
                    +"\",	id: \"tabContent1\" }); return false;'>"
                    +oMessage.getString("Edytuj")+"</a>"; 
    } 
    
    public String getIndexLinksLink() throws Exception { 
        LinkIndex lObject = (LinkIndex) this.getCurrentRowObject(); 

        // The parent link's id is read through getLink, so a LinkIndex row must have its link set.
        // Move-up finishes with CloseFreezeScreen1.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+
                oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
                "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkIndex.do?indexId="+ 
                lObject.getId()+"&linkId="+lObject.getLink().getId() 
                +"\",	id: \"indecies\" })):(false)'>"+
                oMessage.getString("Usun")+"</a> | "+
                "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "+
                "\"EditLinkIndex.do?indexId="+lObject.getId()+"\",	id: \"indecies\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>"+
                " |  <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "+
                "\"MoveUpLinkIndex.do?indexId="+lObject.getId()+"&linkId="+lObject.getLink().getId()+"\", postFunction: CloseFreezeScreen1(), id: \"indecies\" }); return false;'>^</a>"; 
    } 
    
    public String getLinkConnectionLink() throws Exception { 
        LinkConnection lObject = (LinkConnection) this.getCurrentRowObject(); 

        // Delete needs both the connection id and its parent link id.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+ 
                oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+ 
                "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkConnection.do?connectionId="+lObject.getId() 
                +"&linkId="+lObject.getLink().getId()+"\",	id: \"connections\" })):(false)'>"+ 
                oMessage.getString("Usun")+"</a>"; 
    } 
 
    public String gethiddenArchiveLinkLink() throws Exception { 
        Link lObject = (Link) this.getCurrentRowObject(); 

       // Hidden-column value that names the archive link by its id.
       return "linkId=" + lObject.getId(); 
    } 

    public String getEditProcessLink() throws Exception {
        ProcesType lObject = (ProcesType) this.getCurrentRowObject();
        // Package and process type ids together identify the process definition to edit.
        String params = "procTypeId="+lObject.getSProcTypeId()+"&processPackageId="+lObject.getSPackageId();
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
            +"\"EditProcess.do?"+params
            +"\",	id: \"tabContent1\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>";
    }
    
    public String getEmailNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) this.getCurrentRowObject();
        
        // Process-level notification: the delete URL carries the process type name as procTypeId.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId="+lObject.getId()
            +"&procTypeId="+lObject.getSProcessTypeName()+"\",	id: \"processEmailNotifications\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
    
    public String getEmailTaskNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) this.getCurrentRowObject();
        
        // Task-level variant of getEmailNotificationLink that adds the task name as activityId.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId="+lObject.getId()
            +"&procTypeId="+lObject.getSProcessTypeName()+"&activityId="+lObject.getSTaskName()
            +"\", id: \"processEmailNotifications\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
    
    public String getDocumentTemplateLink() throws Exception {
        DocumentTemplateTable lObject = (DocumentTemplateTable) this.getCurrentRowObject();
        
        // Deletes a template from the process identified by processId and refreshes
        // documenttemplates.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentTemplate.do?docTemplateId="+lObject.getId()
            +"&processId="+lObject.getProcessId()+"\",	id: \"documenttemplates\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
    
    

    public String getShowDocumentLink() throws Exception {
        // Builds the links for a document attached to a process activity. The request attributes
        // bRewriteIdxFromDocToProcess and rewriteIdxDocIds decide whether detaching this file also
        // reloads the activity page.
        HttpServletRequest request=(HttpServletRequest)this.getPageContext().getRequest();
        Boolean refresh=(Boolean)request.getAttribute("bRewriteIdxFromDocToProcess");
        String rewriteIdxDocIds=(String)request.getAttribute("rewriteIdxDocIds");
        List<String> rewriteIdxDocIdsList = new ArrayList<String>();
		if (!Tools.isNullOrEmpty(rewriteIdxDocIds)) {
			// rewriteIdxDocIds is a comma-separated list of file ids, split without trimming. For
			// example, "5,7" matches file ids 5 and 7, but "5, 7" does not match 7.
			rewriteIdxDocIdsList = Arrays.asList(rewriteIdxDocIds.split(","));
		}
        
        ActivityVariable lObject = (ActivityVariable) this.getCurrentRowObject();
        // The newest file id of the wrapped document, as a decimal string, is both the viewer
        // target and the value looked up in rewriteIdxDocIds.
        String newestFileId = Long.toString(lObject.getExtendedDocumentData().getLFileId());
        String encodedFileId = Tools.encodeStringBase64( newestFileId );
        
        String sRet = "<a href=\"javascript:Viewer('ShowFile.do?fileName="+encodedFileId+"&processId="+lObject.getSProcessId()+"',"+this.bLeft+")\">"+oMessage.getString("Pokaz_dokument")+"</a>";
        
        // The detach link appears only when the row's owner and performer are both set and equal.
        if (lObject.m_sOwner != null && lObject.getSPerformer() != null && lObject.m_sOwner.compareTo(lObject.getSPerformer()) == 0) {
        	// The page variable deletedDocumentId receives the newest file id, while the detach
        	// request itself sends the row's IID as fileId.
        	sRet += " | <a href=\"javascript://nop/\" onclick='javascript:deletedDocumentId="+newestFileId+"; ";
        	// When index rewriting is on and this file is listed, the detach is followed by a
        	// full-screen loading mask. After 2000 ms, the browser navigates to the activity page
        	// under the request's context path.
        	if(refresh!=null && refresh == true && rewriteIdxDocIdsList.contains(newestFileId)){
        		sRet += "var answer = confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_odlaczyc")+"?\"); "
        				+ "if(answer) { new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentFromProcess.do?fileId="+lObject.getIID()+"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()
        				+"\", preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" });"
        				+"var maskDiv = Ext.DomHelper.append( Ext.getBody(), "
        				+"{tag: \"div\",id: \"archive_loading_mask\"},"     
        				+" true "
        				+");"
        				
        				+"maskDiv.setStyle( "
        				+"{"
        				+"\"position\":\"fixed\","
        				+"\"left\": 0,"
        				+"\"top\": 0,"
        				+"\"width\": \"100%\","
        				+"\"height\":\"100%\","
        				+"\"z-index\": 20000"
        				+"} );"
        				
        				+"var mask = new Ext.LoadMask( maskDiv, { msg: \""+ oMessage.getString("Trwa_synchronizacja") +"\"} );"
        				+"mask.show();"
        				
        				+" window.setTimeout(function(){window.location=\""+request.getContextPath()+"/ProcesActivity.do?activityId="+lObject.getSActivityId()+"&processKey="+lObject.getSProcessId()+"\";}, 2000);"
        				+"}'>";
        	} 
        	else{
        		// Otherwise, only a confirmation and the AJAX detach run, and the result is handed
        		// to deleteDocFromProcessPostFunction.
        		sRet += "return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_odlaczyc")+"?\"))?"
            	+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentFromProcess.do?fileId="+lObject.getIID()+"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()
            	+"\", preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" })):(false)'>";
        	}


        	sRet += oMessage.getString("Odlacz")+"</a>";
        } 
        
        
        ExtendedDocumentData document = lObject.getExtendedDocumentData();
        FileVersions fileVersions = document.getFileVersions();
        String state = (fileVersions == null) ? null : fileVersions.getState();
        String checkout_user = (fileVersions == null) ? null : fileVersions.getCheckout_user();
        
        final boolean STATE_EDIT = (state != null && state.equals(FileVersions.State.STATE_EDIT.toString()));
        
        
        // Check-out is offered whenever the file is not in edit state, with no rights test. It
        // carries forward=showDocuments plus the process and activity ids, and also opens the file
        // with applet=true.
        if (!STATE_EDIT) {
            String newWindow = "window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(document.getLFileId()))+"&applet=true\");";
            String path = "CheckOutFile.do?forward="+"showDocuments"+"&processId="+document.getSProcessId()+"&activityId="+document.getSActivityId()+"&fileId="+document.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \""+ path +"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });"
                                + newWindow;
            sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
        }
        
        // Send and undo appear only for the checkout user, compared case-insensitively with the
        // document's current user. Send passes forward=task and targets tabContentClose.
        if (STATE_EDIT  &&  checkout_user != null  &&  checkout_user.compareToIgnoreCase(document.getCurrentUser()) == 0) {
        	
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?documentId="+document.getLDocumentId()+"&classId="+document.getLDocClassId()+"&forward=task\",  id: \"tabContentClose\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });";
            String undoOnclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?forward="+"showDocuments"+"&processId="+document.getSProcessId()+"&activityId="+document.getSActivityId()+"&fileId="+document.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";

            sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick)
                        + String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", undoOnclick);
        }

        
        // The flip happens after the viewer link was built at the top, so this row used the old
        // value.
        if (this.bLeft==true) {
            this.bLeft = false;
        } else {
            this.bLeft = true;
        }

        return sRet;
    }
    
	public String getDocumentForTaskLink() throws Exception {
		HttpServletRequest request = (HttpServletRequest) this.getPageContext().getRequest();
		// Offers show and attach links for a DocumentData search result. Attach adds the file to
		// the process activity through AJAX.
		DocumentData lObject = (DocumentData) this.getCurrentRowObject();
		
		Boolean refresh = true;
		String sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + this.bLeft + "); return false;\"> "+oMessage.getString("Pokaz_obraz")
			+"</a> | <a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddDocumentToProcess.do?fileId="+lObject.getLFileId()+"&docclassId="+lObject.getLDocClassId()+"&processId="	+ lObject.getSProcessId() + "&activityId="+lObject.getSActivityId()+"\",   id: \"documents\" }); ";
		
		if (refresh != null && refresh) {
			sLink += "var maskDiv = Ext.DomHelper.append( Ext.getBody(), "
				+ "{tag: \"div\",id: \"archive_loading_mask\"},"
				+ " true " + ");"

				+ "maskDiv.setStyle( " + "{" + "\"position\":\"fixed\","
				+ "\"left\": 0," + "\"top\": 0," + "\"width\": \"100%\","
				+ "\"height\":\"100%\"," + "\"z-index\": 20000" + "} );"

				+ "var mask = new Ext.LoadMask( maskDiv, { msg: \"" + oMessage.getString("Trwa_synchronizacja") + "\"} );"
				+ "mask.show();"

				+ " window.setTimeout(function(){var url = [ document.location.protocol, \"//\", document.location.host, document.location.pathname ].join( \"\" );"
				+ "var lastSymbol = url.lastIndexOf( \"/\" );"
				+ "if ( lastSymbol != 0 && lastSymbol != -1 ) {"
				+ "url = url.substring( 0, lastSymbol );"
				+ "}document.location.href=url+\"/ProcesActivity.do?activityId="
				+ lObject.getSActivityId() + "&processKey=" + lObject.getSProcessId()
				+ "\";}, 2000);'>" + oMessage.getString("Dolacz") + "</a>";
		} else {
			sLink += "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SearchDocClasses.do?docclassId="
				+ lObject.getLDocClassId() + "&processId="
				+ lObject.getSProcessId() + "&activityId="
				+ lObject.getSActivityId()
				+ "&source=task\" , id: \"searchedDocuments\" });   return false;'>"
				+ oMessage.getString("Dolacz") + "</a>";
		}

		// Flips bLeft after the viewer link used it, as in the other viewer links.
		if (this.bLeft == true) {
			this.bLeft = false;
		} else {
			this.bLeft = true;
		}

		return sLink;
	}
    
    /**
     * Four rights are checked for the row's user or group, with the last flag set to the opposite
     * of isGroup. If none resolves to Authorization.FULL, the row can be deleted and edited.
     * Otherwise, when conditional protections exist for that user and class, only a conditional
     * edit is offered. In every other case the cell shows a text label.
     */
    public String getDocClassProtectionLink() throws Exception {
        DocClassProtection lObject = (DocClassProtection) this.getCurrentRowObject(); 
        
        String groupUserName = lObject.getUserName();
        // The URL-encoded name goes into the delete parameters and the edit URL, while the right
        // checks and the protection lookup use the raw name.
        groupUserName = URLEncoder.encode(groupUserName, "UTF-8");
        
        int nReadRight = Authorization.CheckRight("System.Archive.DocClasses.read", lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight("System.Archive.DocClasses.modify", lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight("System.Archive.DocClasses.delete", lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nReleaseRight = Authorization.CheckRight("System.Archive.DocClasses.release", lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        
        new DBManagement();
        List<DocumentProtection> conditionRights = CoreServiceFactory.getDocumentProtectionService().getDocumentProtectionForUser(lObject.getUserName(), Boolean.valueOf(lObject.getIsGroupVar()), Long.valueOf(lObject.getDocclassId()));
        
		// generateAjaxActionLink appends values unchanged, which is why userName is stored here
		// already encoded.
		Map<String, String> parametersMap = new HashMap<>(1);
		parametersMap.put("userName", groupUserName);
		parametersMap.put("isGroup", lObject.getIsGroupVar());
		parametersMap.put("docclassId", lObject.getDocclassId());
		
		if (!(nReadRight == Authorization.FULL || nModifyRight == Authorization.FULL || nDeleteRight == Authorization.FULL || nDeleteRight==Authorization.FULL || nReleaseRight==Authorization.FULL)) {
			return generateAjaxActionLink( DeleteDocClassProtectionAction.class,
  				parametersMap, "protections-table", oMessage.getString("Usun"), 
  					oMessage.getString("Czy_na_pewno_chcesz_usunac"))
  					+ " | <a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+  oMessage.getString("Zmiana_uprawnienia").replace("'", "") +"', "
  					+ "'EditDocClassProtection.do?docclassId="	+ lObject.getDocclassId() + "&userName=" + groupUserName
  					+ "&isGroup=" + lObject.getIsGroupVar() + "', {width: 700}); return false;\">"
  					+ oMessage.getString("Zmien") + "</a>";
		} else if (false == conditionRights.isEmpty()) {
			return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+  oMessage.getString("Zmiana_uprawnienia").replace("'", "") +"', "
					+ "'EditDocClassProtection.do?docclassId="	+ lObject.getDocclassId() + "&userName=" + groupUserName
					+ "&isGroup=" + lObject.getIsGroupVar() 
					+ "&conditionalEditOnly=true', {width: 700}); return false;\">"
					+ oMessage.getString("Zmien") + "</a>";
		}
		
		return oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
    }
    
    public String getLinkProtectionLink() throws Exception {
        LinkProtection lObject = (LinkProtection) this.getCurrentRowObject(); 
        
        String groupUserName = lObject.getUserName();
        // The name passes through Tools.encodeJavaUTF8String before it goes into the delete URL as
        // userId.
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        
        // Same pattern as getDocClassProtectionLink, with three link rights built through
        // RightTreeBuilder. If none is FULL a delete link is shown; otherwise only the text label.
        int nReadRight = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().read().build(), lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().modify().build(), lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().delete().build(), lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
        
        if (!(nReadRight == Authorization.FULL || nModifyRight == Authorization.FULL || nDeleteRight == Authorization.FULL || nDeleteRight==Authorization.FULL)) {
                return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
    				+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
    				+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkProtection.do?userId="+groupUserName+"&isGroup="+lObject.getIsGroupVar()+"&linkId="+lObject.getLinkId()
    				+"\", id: \"protections\" })):(false)'>"
    				+oMessage.getString("Usun")+"</a>";
        } else {
            return oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
        }
    } 
    
    public String getProcessProtectionLink() throws Exception {
        ProcessProtection lObject = (ProcessProtection) this.getCurrentRowObject(); 
        
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        
        // Global process protections show only the text label. All others get a delete link that
        // refreshes protections.
        if (!lObject.isGlobal()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcessProtection.do?userId="+groupUserName+"&isGroup="+lObject.getIsGroupVar()+"&procTypeId="+lObject.getProcTypeId()
        +"\",	id: \"protections\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
        } else {
            return oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
        }
    } 

    public String getSystemProtectionLink() throws Exception {
        SystemProtection lObject = (SystemProtection) this.getCurrentRowObject();
        
        String groupUserName = lObject.getUserName();
        // Before reaching the delete URL, the name passes through Tools.encodeJavaUTF8String and
        // then through URLEncoder. Non-deletable rows get an empty cell.
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        
        if (lObject.getDeletable()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                    +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
                    +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteSystemProtection.do?userId="
                    + URLEncoder.encode(groupUserName, "UTF-8")
                    +"&isGroup="+lObject.getIsGroupVar()
                    +"&moduleId="+lObject.getModuleName()
                    +"\",	preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"protections\" })):(false)'>"
                    +oMessage.getString("Usun")+"</a>";
        } else { 
            return "";
        }
    } 

    public String getFlatSystemProtectionLink() throws Exception {
    	SystemProtectionFlat lObject = (SystemProtectionFlat) this.getCurrentRowObject();
    	
    	String groupUserName = lObject.getUserName();
    	groupUserName = Tools.encodeJavaUTF8String(groupUserName);

        // The isGroup value is inserted unquoted, so onFlatRightDeleteBtnClick receives it as a
        // JavaScript literal, while the name arrives as a string.
        return "<a href=\"javascript://nop/\" onclick='onFlatRightDeleteBtnClick(\""
			+ URLEncoder.encode(groupUserName, "UTF-8") + "\"," + lObject.getIsGroupVar() + ")'>"
			+ oMessage.getString("Usun") + "</a>";
    }
    
    public String getShortUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        
        String sUserName = lObject.getM_sUserName();
        // Spaces become %20 before JavaScript and attribute escaping. SetUser receives the target
        // field userName and the type user.
        sUserName = sUserName.replaceAll("[ ]", "%20");
        
        return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"user\",\""+escapeJsAttribute(sUserName)+"\"); hideActivePopup(this); return false;'>"
        +oMessage.getString("Wybierz")+"</a>";
    } 
    
    public String getShortTaskUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();

        String sDest = lObject.getM_sSpecialValue();
        String sUserName = lObject.getM_sUserName();
        
        
        // The row's special value is passed to SetUser as the target field. Both arguments go
        // through escapeJsAttribute.
        return "<a href=\"javascript://nop/\" onclick='SetUser(\""+escapeJsAttribute(sDest)+"\",\"user\",\""+escapeJsAttribute(sUserName)+"\"); hideActivePopup(this); return false;'>"
        +oMessage.getString("Wybierz")+"</a>";
    } 
    
    public String getShortTaskGroupUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        
        String groupName = lObject.getM_sSpecialValue();
        groupName = Tools.encodeJavaUTF8String(groupName);
        
        String sUserName = lObject.getM_sUserName();
        sUserName = Tools.encodeJavaUTF8String(sUserName);
        
        // Adds the row's user to the group named by its special value. Both names pass through
        // Tools.encodeJavaUTF8String, and the result refreshes groupusers.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUserToGroup.do?groupId="+groupName+"&userId="+sUserName+"\", id: \"groupusers\" }); return false;'>"
        +oMessage.getString("Dolacz")+"</a>";
    } 
    
    public String getShortTaskGroupLink() throws Exception {
        GroupInfo groupInfo = (GroupInfo) this.getCurrentRowObject();
        
        String groupName = groupInfo.getM_sGroupName();
        groupName = Tools.encodeJavaUTF8String(groupName);
        
        String destinationGroupName = groupInfo.getM_sSpecialValue();
        destinationGroupName = Tools.encodeJavaUTF8String(destinationGroupName);
        
        // Copies the users of this row's group into the destination group carried in the special
        // value.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUsersFromGroupToGroup.do?sourceGroupName="+groupName+"&groupId="+destinationGroupName+"\", id: \"groupusers\" }); return false;'>"
        +oMessage.getString("Importuj")+"</a>";
    } 
    
    public String getShortGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        
        String sUserName = lObject.getM_sGroupName();
        
        // Selects the group name into the userName field with the type group.
        return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"group\",\""+escapeJsAttribute(sUserName)+"\"); hideActivePopup(this); return false;'>"
        +oMessage.getString("Wybierz")+"</a>";
    }
    
    public String getShortGroupsLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        
        String sGroupName = lObject.getM_sGroupName();
        String sUserType = (String)this.getPageContext().getRequest().getAttribute("userType");
        // The request attribute userType picks the form field: ldapUserGroupName when it equals
        // that text, and userGroupName otherwise, including when it is absent.
        if(sUserType!=null && sUserType.compareTo("ldapUserGroupName")==0) {
            return "<a href=\"javascript://nop/\" onclick='SetUser(\"ldapUserGroupName\",\"\",\""+escapeJsAttribute(sGroupName)+"\"); hideActivePopup(this); return false;'>"
            +oMessage.getString("Wybierz")+"</a>";
        } else {
            return "<a href=\"javascript://nop/\" onclick='SetUser(\"userGroupName\",\"\",\""+escapeJsAttribute(sGroupName)+"\"); hideActivePopup(this); return false;'>"
            +oMessage.getString("Wybierz")+"</a>";
        }
    }
    
    public String getShowCommentLink() throws Exception {
        CommentsTable lObject = (CommentsTable) this.getCurrentRowObject();
        
        // Users who may not delete see the label as plain text instead of a link. Deleting calls
        // the page's deleteComment function with the comment id.
        if (lObject.isBCanDelete()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?(deleteComment("+lObject.getId()
            +")):(false)'>"+oMessage.getString("Usun")+"</a>";
        } else {
            return oMessage.getString("Usun");
        }
    }
    public String getShortUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
        
        // Two plain links: one applies the saved view's variables, the other runs the search for
        // that view.
        return "<a href=\"UseUserSearchViewVariables.do?viewId="+lObject.getId()
                    +"\">"+oMessage.getString("Uzyj")+"</a>"+" | "
            +"<a href=\"SearchViewFromUserView.do?viewId="+lObject.getId()
            +"\">"+oMessage.getString("Wyszukaj")+"</a>";
    }
    
    public String getShortReportLink() throws Exception {
        ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
        
        // Display loads the report variables into addreports via AJAX. Create follows a plain link
        // to build the saved report.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
            +"\"UseReportVariables.do?reportId="+lObject.getId()
            +"\",	id: \"addreports\" }); return false;'>"+oMessage.getString("Wyswietl")+"</a>"+" |"
        +"<a href=\"CreateSavedReport.do?reportId="+lObject.getId()
            +"\">"+oMessage.getString("Utworz_raport")+"</a>";
    }
    
    public String getUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
        
        String sLink = "";
        // The configuration link runs InitPageControls 2500 ms after the request starts. Both
        // links refresh userViews.
        sLink = "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
        +"\"ProtectionUserViews.do?viewId="+lObject.getId()
        +"\",	postFunction: FreezeScreenAndClose(), id: \"userViews\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"
        +oMessage.getString("Konfiguracja")+"</a> | ";
        
        return sLink + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViews.do?viewId="+lObject.getId()
        +"\",	preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"userViews\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }
    
    public String getReportsLink() throws Exception {
    	
    	ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
    	
    	String reportid = lObject.getId().toString();
    	
    	String sLink = "";
 
    	// Builds four links: show, edit, share and delete. Edit and share load forms into the
    	// reports element and run InitPageControls after 2500 ms.
    	sLink += "<a href=\"CreateSavedReport.do?reportId="+lObject.getId()
    			+"\">"+oMessage.getString("Wyswietl")+"</a> | ";
    	
    	sLink += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
    			+"\"EditionReports.do?reportId="+reportid
    			+"\",  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"
    			+oMessage.getString("Edytuj")+"</a> | ";
    	
    
    	sLink += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
				+"\"ProtectionReports.do?reportId="+reportid
				+"\",  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"
				+oMessage.getString("Udostepnij")+"</a> | ";
        
        
        sLink += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
				+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
				+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReports.do?reportId="+reportid
				+"\",	preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"reports\" })):(false)'>"
				+oMessage.getString("Usun")+"</a>";
    	return sLink;
    }
    
    public String getDomainLink() throws Exception {
        DomainTable lObject = (DomainTable) this.getCurrentRowObject();
        
        // Edit opens a modal window without confirmation. Delete refreshes domains after
        // confirmation.
        return "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show(\""+  oMessage.getString("Zmiana_serwera_domeny").replace("'", "") +"\", "
        	    +"\"EditDomain.do?domainId="+lObject.getId()
        	    +"\"); return false;'>"
        			+oMessage.getString("Edytuj")+"</a>"+" | "+
                   "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                    +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
                    +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDomain.do?domainId="+lObject.getId()
                    +"\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"domains\" })):(false)'>"
                    +oMessage.getString("Usun")+"</a>";
    }
    
	public String getUserCalendarShareLink() throws Exception {
		CalendarShareTable lObject = (CalendarShareTable) this.getCurrentRowObject();
                
        // Deletes one calendar share entry by id and refreshes userCalendarShare.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        			+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        			+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserCalendarShare.do?userCalendarShareId="+lObject.getId()
        			+"\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userCalendarShare\" })):(false)'>"
        			+oMessage.getString("Usun")+"</a>";
	}
	
	public String getUserViewsShareLink() throws Exception {
		UserSearchViewProtectionTable lObject = (UserSearchViewProtectionTable) this.getCurrentRowObject();
		
		// The delete URL carries both the view id and the id of the share entry.
		return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
				+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
				+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViewsShare.do?viewId="+lObject.getViewId()
				+"&userViewsShareId="+lObject.getId()
				+"\",	preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userViewsShare\" })):(false)'>"
				+oMessage.getString("Usun")+"</a>";
	}
	
	public String getReportsShareLink() throws Exception {
		ReportsProtectionTable lObject = (ReportsProtectionTable) this.getCurrentRowObject();
		
		// The delete URL carries both the report id and the id of the share entry.
		return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReportsShare.do?reportId="+lObject.getReportId()
        +"&reportShareId="+lObject.getId()
        +"\",	preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"reportsShare\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
	}

	
	public String getApplicationLink() throws Exception {
		ApplicationInfo lObject = (ApplicationInfo) this.getCurrentRowObject();        
        // Removes the application mapping identified by the application id and its package id.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteApplicationMap.do?appId="+lObject.getApplicationId()
        +"&pakageId="+lObject.getPakageId()
        +"\",	preFunction:FreezeScreen(), postFunction:CloseFreezeScreen1(), id: \"applications\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
	}

    
    public String getShortOrgUnitLink() throws Exception {
        OrganizationalUnit unit=(OrganizationalUnit)this.getCurrentRowObject();
        String orgUnitId = String.valueOf(unit.getId());
        // SetOrgUnitIdName receives the id, the symbol joined with the name, the name alone and
        // the symbol. Each text part goes through orgUnitQuoteEscape.
        String orgUnitName = orgUnitQuoteEscape(unit.getSymbol() + " - " + unit.getName());
        String orgUnitNameNoSymbol = orgUnitQuoteEscape(unit.getName());
        String orgUnitSymbol = orgUnitQuoteEscape(unit.getSymbol());

        return "<a href=\"javascript://nop/\" onclick='"
            + "SetOrgUnitIdName(\""+orgUnitId+"\", \""
            + orgUnitName+"\", \""
            + orgUnitNameNoSymbol+"\", \""
            + orgUnitSymbol+"\"); "
            + "hideActivePopup(this); return false;'>"
            + oMessage.getString("Wybierz") + "</a>";
    } 
    
    /**
     * Escapes text for a double-quoted JavaScript string inside a single-quoted onclick attribute.
     * Single quotes become &#39; so they cannot close the attribute, and double quotes are then
     * prefixed with a backslash. For example, A'B"C becomes A&#39;B\"C. No other characters are
     * touched.
     */
    private String orgUnitQuoteEscape(String input) {
        input = escapeHtmlSingleQuote(input);
        return escapeJsDoubleQuote(input);
    }
    
    private String escapeHtmlSingleQuote(String input) {
        return input.replace("\'", "&#39;");
    }
    
    private String escapeJsDoubleQuote(String input) {
        return input.replace("\"", "\\\"");
    }
    
    public String getShortPositionLink() throws Exception {
        Position position=(Position)this.getCurrentRowObject();
        String realPositionName = position.getName();
        // Any <br> markup is removed from a non-null name. Each text argument is then
        // JavaScript-escaped and XML-escaped, as in escapeJsAttribute.
        if (realPositionName!=null) realPositionName = realPositionName.replaceAll("<br>", "");
        String positionId = String.valueOf(position.getId());
        String positionName = position.getSymbol() + " - " + realPositionName;
        String positionNameNoSymbol = realPositionName;
        String positionSymbol = position.getSymbol();

        return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\""+positionId
            +"\", \""+StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionName))
            +"\", \""+StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionNameNoSymbol))
            +"\", \""+StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionSymbol))
            +"\"); hideActivePopup(this); return false;'>"
            +oMessage.getString("Wybierz")+"</a>";
    } 
    
    public String getShortPositionTabLink() throws Exception {
        Position lObject = (Position) this.getCurrentRowObject();
        
        String positionId = String.valueOf(lObject.getId());
        
        // Passes only the position id, and shades the clicked element instead of closing the
        // popup.
        return "<a href=\"javascript://nop/\" onclick='SetPositionIdNameTab(\""+positionId+"\"); shadeClickedEl(this); return false;'>"
        +oMessage.getString("Wybierz")+"</a>";
    }

    public String getShortPositionAvailableLink() throws Exception {
        Position lObject = (Position) this.getCurrentRowObject();
        
        String positionId = String.valueOf(lObject.getId());
        String positionName = lObject.getSymbol() + " - " + lObject.getName();
        
        // Sends only the id and the symbol-name text to SetPositionIdName, and leaves the popup
        // open.
        return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\""+positionId
                +"\", \""+StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionName))
            + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }
    
    public String getPositionLink() throws Exception {
        PositionInfo lObject = (PositionInfo) this.getCurrentRowObject();
        
        String positionId = lObject.getM_sPositionId();
        
            // Here FreezeScreen and CloseFreezeScreen are passed as function references, and
            // evalScripts: true is added to the AJAX options.
            return "<a class=\"change-position\" href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+
                oMessage.getString("Zmiana_stanowiska").replace("'", "") +"','EditPosition.do?positionId="+
                    positionId
                +"'); return false;\">"+oMessage.getString("Zmien")+"</a> | " +
                "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
                +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePosition.do?positionId="+
                    positionId
                +"\",	preFunction:FreezeScreen, postFunction: CloseFreezeScreen, id: \"positions\", evalScripts: true })):(false)'>"
                +oMessage.getString("Usun")+"</a>";
        
    }
    
    public String getRoleLink() throws Exception {
        RoleIdNameList lObject = (RoleIdNameList) this.getCurrentRowObject();
        
        Long roleId = lObject.getId();
        
        // Deletion is delegated to the page's deletePositionRole function, with the role id passed
        // as a string.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(deletePositionRole(\""+roleId
            +"\")):(false)'>"+oMessage.getString("Usun")+"</a>";
    }
    
    public String getOrgUnitLink() throws Exception {
        OrgUnitInfo lObject = (OrgUnitInfo) this.getCurrentRowObject();
        
        String orgUnitId = lObject.getM_sOrgUnitId();
        
        // Change opens a modal window for the unit. Delete refreshes orgUnits after confirmation.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+  oMessage.getString("Zmiana_jednostki_organizacyjnej").replace("'", "") +"', "
        +"'EditOrgUnit.do?orgUnitId="+orgUnitId
        +"'); return false;\">"+oMessage.getString("Zmien")+"</a>"
        +" | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteOrgUnit.do?orgUnitId="+orgUnitId
        +"\",	preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"orgUnits\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }

    public String getNotificationLink() throws Exception {
        NotificationInfo lObject = (NotificationInfo) this.getCurrentRowObject();
        
        String notificationDefId = lObject.getM_sNotificationDefId();
        
        // Change opens a modal window 800 pixels wide. Delete refreshes tabContent3.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+
        oMessage.getString("Zmiana_powiadomienia_mail").replace("'", "") +"', 'EditNotification.do?notificationDefId="+
        notificationDefId
        +"', {width: 800}); return false;\">"+oMessage.getString("Zmien")+"</a>"+" | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke(" +
        		"{href: \"DeleteNotification.do?notificationDefId="+notificationDefId
        +"\",	preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"tabContent3\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }
    
	public String getVariableAssignmentLink() throws Exception {
		ReplacementDto lObject = (ReplacementDto) this.getCurrentRowObject();
		Long replacementId = lObject.getId();
		String processDefId = lObject.getProcessDefId();
		// The delete URL carries the replacement id and its process definition id.
		return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
				+ oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?" +
				"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteVariableAssignment.do?replacementId="
				+ replacementId + "&processDefId=" + processDefId
				+ "\",  preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"tabContent3\" })):(false)'>"
				+ oMessage.getString("Usun") + "</a>";
	}
    
    public String getNotificationRecipientLink() throws Exception {
        NotificationRecipientInfo lObject = (NotificationRecipientInfo) this.getCurrentRowObject();
        
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationRecipientId = lObject.getM_sNotificationRecipientId();
        // Removes one recipient from a notification definition. Both ids are required.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationRecipient.do?notificationDefId="+notificationDefId
            +"&notificationRecipientId="+notificationRecipientId
            +"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationRecipients\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
        
    public String getNotificationActivityLink() throws Exception {
        NotificationActivityInfo lObject = (NotificationActivityInfo) this.getCurrentRowObject();
        
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationProcActDefId = lObject.getM_sNotificationProcActDefId();
        // Removes one activity binding from a notification definition. Both ids are required.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationActivity.do?notificationDefId="+notificationDefId
            +"&notificationProcActDefId="+notificationProcActDefId
            +"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationActivities\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
    }
    
    public String getAdvanceRowLink() throws Exception {
        AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();
        String sSearchLink = lObject.getSearchLink();
        // Returns the text between the first and second double quotes of the stored search link,
        // which for an anchor is its href. From <a href="X.do?a=1">, it returns X.do?a=1. The link
        // must contain at least one double quote, or indexing asTemp[1] throws.
        String [] asTemp = sSearchLink.split("\"");
        sSearchLink = asTemp[1];
        return sSearchLink;
    }
    
    public String getCheckBoxForAcceptManyTasks() throws Exception{
    	AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();    	
        String activityId = lObject.getActivityId();        
        String processId = lObject.getProcessId(); 
        // The checkbox value and the argument to updateSelectedTasks join the process id and the
        // activity id with a semicolon.
        return "<input type=\"checkbox\" onclick=\"updateSelectedTasks('"+processId+";"+activityId+"');\" name=\"acceptManyTasksCheckBox\" value=\""+processId+";"+activityId+"\"/>";
    }
    
    public String getScheduledTasksLink() throws Exception {
        ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable) this.getCurrentRowObject();
        // Builds edit, run and delete links. Edit opens the form in scheduledTasksTabContentDiv,
        // while run and delete refresh scheduledTasksTableTag.
        return "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
	        +"\"ShowScheduledTaskForm.do?scheduledTaskId=" + String.valueOf(scheduledTasksTable.getId())
	        	+ "&source=EditScheduledTask"
	        +"\", postFunction: CloseFreezeScreen1(),"
	        +"	id: \"scheduledTasksTabContentDiv\" }); return false;'>"
        	+ oMessage.getString("Zmien") 
        +"</a> | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "
	        +"\"RunScheduledTask.do?scheduledTaskId=" + String.valueOf(scheduledTasksTable.getId())
	        +"\",	postFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" }); return false;'>"
        	+ oMessage.getString("Wykonaj") 
        + "</a> | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        	+ oMessage.getString("Czy_na_pewno_chcesz_usunac")
        	+ "?\"))?"
        +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteScheduledTask.do?scheduledTaskId=" + String.valueOf(scheduledTasksTable.getId())
        +"\",	preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" })):(false)'>"
        +oMessage.getString("Usun")+"</a>";
    }
    
    public String getDocumentViewsLink() throws Exception {
    	DocumentViewsTable documentViewsTable = (DocumentViewsTable) this.getCurrentRowObject();
    	// The title is XML-escaped and stripped of single quotes, since it sits in a double-quoted
    	// JavaScript string within a single-quoted attribute.
    	return "<a href=\"javascript://nop/\" onclick='javascript:PW.ui.ModalWindow.show(\""+ StringEscapeUtils.escapeXml(oMessage.getString("Zmiana_widoku_dokumentow")).replace("'", "") +"\", "
        +"\"ChangeDocumentView.do?documentViewId=" + String.valueOf(documentViewsTable.getId())
        +"&source=EditDocumentView"
        +"&procDefId="+documentViewsTable.getProc_def_id()
        +"\"); return false;'>"  
    	+ oMessage.getString("Zmien") + "</a>"
    	+ " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
        +	oMessage.getString("Czy_na_pewno_chcesz_usunac")
    	+ "?\"))?"
    	+"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId=" + String.valueOf(documentViewsTable.getId())
    	+ "&procDefId="+documentViewsTable.getProc_def_id()    			
    	+"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>"
        	+oMessage.getString("Usun")+"</a>";
    }
    
    public String getUserDocumentViewsLink() throws Exception {
    	DocumentViewsTable documentViewsTable = (DocumentViewsTable) this.getCurrentRowObject();
        // Differs from getDocumentViewsLink by source: EditUserDocumentView for the form and
        // userSettings on delete. The title is JavaScript-escaped for a single-quoted string
        // inside a double-quoted attribute.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"
            +StringEscapeUtils.escapeJavaScript(oMessage.getString("Zmiana_widoku_dokumentow")).replace("'", "") +"', "
            +"'ChangeDocumentView.do?documentViewId=" + String.valueOf(documentViewsTable.getId())
            +"&source=EditUserDocumentView&procDefId="+documentViewsTable.getProc_def_id()
            +"'); return false;\">"+oMessage.getString("Zmien")+"</a>"
        
        + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
            +oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
            +"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId="+String.valueOf(documentViewsTable.getId())
            +"&source=userSettings&procDefId="+documentViewsTable.getProc_def_id()
            +"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>"
            +oMessage.getString("Usun")+"</a>";
	}
    
    public String getDocClassConditionalProtectionLink() {
        DocumentProtection dp = (DocumentProtection) this.getCurrentRowObject();
        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("protectionId", String.valueOf(dp.getId()));
        parametersMap.put("docclassId", String.valueOf(dp.getDocumentClass().getId()));
        try {
            // The user id is URL-encoded because generateAjaxActionLink copies values into the URL
            // unchanged.
            parametersMap.put("userName", URLEncoder.encode(dp.getUserId(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this exception is not
            // expected. It is rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        parametersMap.put("isGroup", String.valueOf(dp.getIsGroup()));
        return generateAjaxActionLink(DeleteDocClassConditionalProtectionAction.class, parametersMap, "conditionalProtections-table", 
                oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"));
    }
    
	public String getActivityStatusesLink() throws RootException {
		ActivityStatusExtended activityStatusExtended = (ActivityStatusExtended) this
				.getCurrentRowObject();
		// Only FAILED and SUCCESSFUL statuses get links; any other type renders an empty cell.
		if (activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.FAILED) == 0) {
			// A failed activity can be executed again, with redirect=ShowUserViews.do, and its
			// status history opens in a window.
			return "<a href=\"ProcesActivity.do?processKey="
					+ activityStatusExtended.getProcessId() + "&activityId="
					+ activityStatusExtended.getActivityId() + "&redirect=ShowUserViews.do "
					+ "\">"	
					+ oMessage.getString("Wykonaj") 
					+ "</a>"
					+ " | <a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('" 
					+ activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">"
					+ oMessage.getString("Statusy") 
					+ "</a>";
		}
		if (activityStatusExtended.getTypeAsEnum().compareTo(
				ActivityStatusType.SUCCESSFUL) == 0) {
			// A successful activity gets details with the ShaKey value for the activity id, its
			// status history and the process assignments.
			return "<a href=\"ShowDetailHistory.do?ProcessId="
					+ activityStatusExtended.getProcessId()
					+ "&histActivityId=" + activityStatusExtended.getActivityId() + "&key="
					+ key.get(activityStatusExtended.getActivityId()) 
					+ "\">"
					+ oMessage.getString("Szczegoly")
					+ "</a>"
					+ " | <a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('"
					+ activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">"
					+ oMessage.getString("Statusy") + "</a>"
					+ " | <a href=\"javascript://nop/\" onclick=\"showProcessAssignmentsWindow('"
					+ activityStatusExtended.getProcessId() + "');\">"
					+ oMessage.getString("Przypisania") + "</a>";
		}
		return "";
	}
	
	public String getPluginsLink(){
		PluginConfiguration pluginConfiguration = (PluginConfiguration) this.getCurrentRowObject();
		
		// Uninstall asks for confirmation and refreshes plugins-table. Configuration passes null
		// as confirmation text, so it runs directly and loads into plugins. Both URLs carry only
		// pluginId.
		Map<String, String> parametersMap = new HashMap<String, String>(1, 1);
		parametersMap.put("pluginId", String.valueOf(pluginConfiguration.getId()));
		
		return generateAjaxActionLink(UninstallPluginAction.class, parametersMap, 
	                "plugins-table", oMessage.getString("Usun"), 
	                oMessage.getString("Czy_na_pewno_chcesz_usunac"))
	                        +"|"
	                        +generateAjaxActionLink( PluginConfigurationAction.class,
	            parametersMap, "plugins", oMessage.getString("Konfiguracja"), null);
	}
	
	public String getPluginLink(){
		PluginConfiguration pluginConfiguration = (PluginConfiguration) this.getCurrentRowObject();
		
		// Hidden-column value that names the plugin by its id.
		return "plugin_id="+String.valueOf(pluginConfiguration.getId());
	}
	
	public String getPluginRightsLink(){
		PluginConfigurationAction.PluginRight pluginRight = (PluginConfigurationAction.PluginRight) this.getCurrentRowObject();
		try {
			// A delete link is shown when checkRight for the plugins system right returns anything
			// but 0 for the resource, and 0 yields the text label. A SQLException is logged and
			// leaves the cell empty.
			if (0 != Authorization.checkRight(RightTreeBuilder.builder().system().plugins().build(), pluginRight.getResource(), pluginRight.isGroup(), false)) {
				Map<String, String> parametersMap = new HashMap<String, String>(3, 3);
				parametersMap.put("pluginId", pluginRight.getPluginId());
				parametersMap.put("resource", pluginRight.getResource());
				parametersMap.put("group", String.valueOf(pluginRight.isGroup()));

				return generateAjaxActionLink(DeletePluginRightAction.class,
						parametersMap, "plugin-rights-table", oMessage
								.getString("Usun"), oMessage
								.getString("Czy_na_pewno_chcesz_usunac"));
			} else
				return oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		return "";
	}

	public String getProcessDocClassLink() throws Exception {
		ProcessDocumentClass lObject = (ProcessDocumentClass) this.getCurrentRowObject();
		Map<String, String> parametersMap = new HashMap<String, String>(1);
		// Labels come from MessageHelper. The delete refreshes documentclasses and needs both the
		// process document class id and the process type id.
		parametersMap.put("procDocClassId", String.valueOf(lObject.getId()));
		parametersMap.put("procTypeId", lObject.getProcessDefId());
		return generateAjaxActionLink(DeleteProcessDocumentClassAction.class, 
				parametersMap, "documentclasses", MessageHelper.getMessage("Usun"), 
				MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac"));
	}
	
    /**
     * Metoda generująca kod HTML linka wywołującego akcję AJAX.
     * 
     * @param cAction Klasa akcji.
     * @param parametersMap Treść parametrów, które zostanie
     *            doklejona do URL. Jeśli pusta, parametry nie zostaną dodane.
     * @param sTargetDivId Treść parametru id divów, które mają zostać
     *            podpięte do żądania ajaxowego.
     * @param sLinkText Treść linka.
     * @param sConfirmDialogText Treść tekstu potwierdzenia. Jeśli parametr ma
     *            wartość null, alert o potwierdzenie nie zostanie
     *            wygenerowany.
     * @return String, który wstawiony do strony spowoduje użycie ajaxowego linka
     *         do akcji.
     */
    private static String generateAjaxActionLink(Class<? extends Action> cAction, Map<String, String> parametersMap, String sTargetDivId,
            String sLinkText, String sConfirmDialogText) {
        // The anchor wraps a single AjaxJspTag.PreFunctionUpdateInvoke call in onclick. With
        // confirmation text, the call becomes the ternary confirm(...)?(call):(false), so
        // cancelling returns false and nothing is sent.
        StringBuilder sbResult = new StringBuilder();
        sbResult.append("<a href=\"javascript://nop/\" onclick='javascript:return ");

        if (sConfirmDialogText != null) {
            sbResult.append("(confirm(\"");
            sbResult.append(sConfirmDialogText);
            sbResult.append("?\"))?(");
        }
        sbResult.append("new AjaxJspTag.PreFunctionUpdateInvoke({href: \"");
        // The URL is the class's simple name with a trailing Action replaced by .do; otherwise .do
        // is appended. For example, DeleteProcessDocumentClassAction gives
        // DeleteProcessDocumentClass.do.
        if (cAction.getSimpleName().endsWith("Action")) {
            sbResult.append(cAction.getSimpleName().replaceAll("Action$", ".do"));
        } else {
            sbResult.append(cAction.getSimpleName());
            sbResult.append(".do");
        }

        // Parameters follow the map's iteration order, which HashMap does not fix. Values are
        // appended unencoded, so callers must encode them. An empty map adds no question mark.
        if (!parametersMap.isEmpty()) {
            sbResult.append('?');
            for (String sParameterName : parametersMap.keySet()) {
                sbResult.append(sParameterName);
                sbResult.append('=');
                sbResult.append(parametersMap.get(sParameterName));
                sbResult.append('&');
            }
            // Removes the & left after the last parameter.
            sbResult.deleteCharAt(sbResult.length() - 1);
        }

        sbResult.append("\", id: \"");
        sbResult.append(sTargetDivId);
        sbResult.append("\"})");
        
        // Closes the ternary opened for the confirmation.
        if (sConfirmDialogText != null) {
            sbResult.append("):(false)");
        }
        
        sbResult.append("'>");
        
        sbResult.append(sLinkText);
        sbResult.append("</a>");

        return sbResult.toString();
    }
    
    public String getDirectoryName() throws Exception {
    	DirectoryDto lObject = (DirectoryDto) this.getCurrentRowObject();
    	// Only < and > are replaced by entities; other characters, including &, pass unchanged.
    	return lObject.getDirectoryName().replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getRootDirectoryName() throws Exception {
        DirectoryDto lObject = (DirectoryDto) this.getCurrentRowObject();
        RootDirectoryDto root = lObject.getRootDir();
        // Rows without a root directory give an empty cell.
        return root != null ? root.getDirectoryName().replace("<", "&lt;").replace(">", "&gt;") : "";
    }

    
    private String buildPageParameter(ServletRequest request) {
        String result = buildParameter(request, TASK_PAGE);
        // Prefers the task table's page parameter and falls back to the group table's when it is
        // absent or invalid. If both are empty, the result is an empty string.
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_PAGE);
    }
    
    private String buildParameter(ServletRequest request, String parameterKey) {
         String parameterValue = request.getParameter(parameterKey);
         try {
             // Yields &name=value for an integer value and an empty string when the parameter is
             // missing. Integer.valueOf normalizes the number, so 007 becomes 7. Any non-integer
             // value, such as abc or 3.5, is logged and dropped.
             return Optional.ofNullable(parameterValue).map(val -> "&" + parameterKey + "=" + Integer.valueOf(val)).orElse("");
         } catch (Exception e) {
             log.error("Incorrect parameter [" + parameterKey + "] value.");
             return "";
         }
    }

    private String buildSortParameter(ServletRequest request) {
        // Sort column: the task table's value first, then the group table's.
        String result = buildParameter(request, TASK_SORT);
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_SORT);
    }
    
    private String buildOrderParameter(ServletRequest request) {
        // Sort order: the task table's value first, then the group table's.
        String result = buildParameter(request, TASK_ORDER);
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_ORDER);
    }
}
