/*
 * Runs an archive search over one document class for a Struts request, then either renders a
 * result page or streams an Excel file. execute gathers the criteria from one of three places: the
 * posted form, a task link, or the form kept in the session. It reads the display-tag paging, sort
 * and export parameters and passes them to DocumentSearch. When a full-text phrase is given,
 * searchDocumentContent first narrows the files, and the result list is then scored, sorted and
 * paged in memory. doExcelExport reuses the same DocumentSearch, and writeCell,
 * escapeExcelColumnValue and getAdditionalColumnValue turn each result into typed cells, while the
 * session keeps the form, sort state and last result list between requests.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;

/**
 * Action odpowiedzialna za przeszukiwanie klas dokumentow.
 */
public class SearchDocClassesAction extends Action {

	public static Logger log = Logger.getLogger(SearchDocClassesAction.class);
	/**
	 * When true, execute forces the table-only forward after all parameter checks, unless
	 * allDocumentsDeleted is also true.
	 */
	public boolean m_bInternalAction = false;
	/**
	 * When true, the ActionForm argument is not cast or used, so only the form stored in the
	 * session can supply the search criteria.
	 */
	public boolean m_bChangeDocumentAction = false;
	/**
	 * Checked after m_bInternalAction and overrides it, so the request goes to the full result
	 * page instead of the table-only one.
	 */
	public boolean allDocumentsDeleted = false;

	/**
	 * Metoda execute zostala nadpisana
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		log.info("******************************SearchDocClassesAction********************");
		// getSession(false) never creates a session, so a request without one, or without a
		// logged-in user name, goes to the welcome forward.
		HttpSession session = request.getSession(false);
		request.setAttribute("activeTab", "ShowArchiveViews.do");

		if (session != null && session.getAttribute("username") != null) {
			String sUserName = (String) session.getAttribute("username");

			String source = request.getParameter("source");
			DBManagement db = new DBManagement();
			String sDocClassId = "";
			boolean bInternalAction = false;

			// Set further down when the class has an add-to-process action with the
			// rewrite-indexes handler; the page only receives it as an attribute.
			boolean bRewriteIdxFromDocToProcess = false;

			VariableListForm[] variableListForm = null;
			
			DynaActionForm searchVariableForm = null;

			if (!m_bChangeDocumentAction) {
				searchVariableForm = (DynaActionForm) form;
			}

			String activityId = "";
			String processId = "";
			String docclassId = "";

			// Sort column and order come from display-tag parameters; sortSpecified tells an
			// explicit sort apart from the default zeros, which matters for the score-sort
			// default.
			int iSortColumnNr = 0;
			int iSortOrderType = 0;
			boolean sortSpecified = false;

			if (source != null && source.compareToIgnoreCase("task") == 0) {
				//Sprawdzenie czy dodawany dokument zostal juz zapisany w bazie
				try {
					// Polls the static flag of AddDocumentToProcessAction every 100 ms and gives
					// up after about 6 seconds, continuing in either case so the search still runs
					// if the flag never turns true.
					Date dt = new Date();
					while (AddDocumentToProcessAction.bDocumentAdded == false) {
						Date dt2 = new Date();
						if ((dt2.getTime() - dt.getTime()) > 6000) {
							break;
						}
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}

				activityId = request.getParameter("activityId");
				processId = request.getParameter("processId");
				
				variableListForm = (VariableListForm[]) searchVariableForm.get("lines");

				String values = request.getParameter("values");

				// Paging and sorting links do not resend values, so the last values seen are kept
				// in the session and reused.
				if (values == null) {
					values = (String) session.getAttribute("searchDocClassValues");
				} else {
					session.setAttribute("searchDocClassValues", values);
				}

				values = Tools.decodeUTF8String(values);

				docclassId = request.getParameter("docclassId");

				// Without a class id no forward is returned, so Struts renders nothing for this
				// request.
				if (docclassId == null || docclassId.compareTo("") == 0) {
					return null;
				}

				// Row 0 of the lines array is reserved for the class id; the check after the
				// branch rejects any form whose first row is not named DocClassId.
				variableListForm[0].VarName = "DocClassId";
				variableListForm[0].VarValue = docclassId;

				Map<String, String> mMapping = new LinkedHashMap<String, String>();
				try {
					// The split looks for the URL-encoded separators %26 and %3D in the decoded
					// text, and only pairs with exactly two parts are kept; for example
					// "12%3Dabc%2613%3Dxyz" yields 12 to abc and 13 to xyz, while "14%3D" is
					// dropped.
					String[] sSets = values.split(URLEncoder.encode("&", "UTF-8"));
					for (int i = 0; i < sSets.length; i++) {
						String[] sSet = sSets[i].split(URLEncoder.encode("=", "UTF-8"));
						if (sSet.length == 2) {
							mMapping.put(sSet[0], sSet[1]);
						}
					}
				} catch (UnsupportedEncodingException e1) {
					log.error(e1.getMessage(), e1);
				}
				// Every index of the class that the link did not mention is appended with an empty
				// value, so the form always lists all indexes and the given ones come first in
				// link order.
				List<IndexTable> lIndecies = DBManagement.GetAllIndecies(docclassId);
				for (IndexTable indexTable : lIndecies) {
					if (mMapping.containsKey(indexTable.getId().toString())) {
						continue;
					}
					mMapping.put(indexTable.getId().toString(), "");
				}
				String[] sMappingKeys = new String[mMapping.size()];
				sMappingKeys = mMapping.keySet().toArray(sMappingKeys);
				
				// Fills rows from 1 onward, so the lines array must hold at least one more entry
				// than the map; only the first five indexes are marked visible as result columns.
				for (int y = 0; y < sMappingKeys.length; y++)
				{
					String sVariableName = sMappingKeys[y];
					IndexTable index = DBManagement.getIndex(sVariableName);
					variableListForm[y + 1].VarID = sVariableName;
					variableListForm[y + 1].VarName = sVariableName;
					if (y < 5) {
						variableListForm[y + 1].VarShow = "on";
					} else {
						variableListForm[y + 1].VarShow = "";
					}
					variableListForm[y + 1].VarType = index.getIndexType();
					variableListForm[y + 1].VarValue = mMapping.get(sVariableName);
				}
			} else {
				// A search post uses the submitted form; any other request reuses the form stored
				// in the session, if there is one, and is treated as a table-only refresh.
				if (source != null && source.compareToIgnoreCase("search") == 0) {
					bInternalAction = false;
				} else {
					DynaActionForm searchVariableForm1 = (DynaActionForm) session.getAttribute("searchBeanDocClass");
					if (searchVariableForm1 != null) {
						searchVariableForm = searchVariableForm1;
						bInternalAction = true;
					}
				}
				variableListForm = (VariableListForm[]) searchVariableForm.get("lines");
			}

			if (variableListForm.length > 0) {
				if (variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0) {
					return null;
				}
				sDocClassId = variableListForm[0].VarValue;
			}

			boolean bExport = false;
			int iMaxPageSize = 0;
			int iOffset = 0;
			int iPageNr = 0;
			// Page size comes from the user's settings and drives both the offset and the page
			// count below.
			int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);

			try {
				// Display-tag encodes parameter names per table id, so each parameter is looked up
				// for the task table first and then for the group table.
				String pageNr = new ParamEncoder("task").encodeParameterName("p");
				String sVal = request.getParameter(pageNr);
				if (Tools.isNullOrEmpty(sVal)) {
					pageNr = new ParamEncoder("group").encodeParameterName("p");
					sVal = request.getParameter(pageNr);
				}
				log.info("pageNr:" + pageNr);
				log.info("sVal:" + sVal);
				// A missing page parameter means a fresh search and resets the internal flag; any
				// page parameter marks a table-only request.
				if (sVal == null) {
					iPageNr = 1;
					bInternalAction = false;
				} else {
					iPageNr = Integer.parseInt(sVal);
					bInternalAction = true;
				}
				// For example page 3 with a page size of 20 gives an offset of 40; page 0 or a
				// negative page is clamped to offset 0.
				iOffset = (iPageNr - 1) * iPageSize;
				if (iOffset < 0) {
					iOffset = 0;
				}
			} catch (Exception e) {
				// A non-numeric page falls back to page 1, and the offset keeps its initial 0.
				log.info("Blad, Brak paging");
				iPageNr = 1;
			}

			try {
				String exportType = new ParamEncoder("task").encodeParameterName("e");
				String sVal = request.getParameter(exportType);
				if (Tools.isNullOrEmpty(sVal)) {
					exportType = new ParamEncoder("group").encodeParameterName("e");
					sVal = request.getParameter(exportType);
				}
				log.info("exportType:" + exportType);
				log.info("sVal:" + sVal);
				// Any export parameter, whatever its value, marks the request as an export, which
				// later widens the page to the full result count.
				if (sVal != null) {
					bExport = true;
				}
			} catch (Exception e) {
				log.info("Blad, brak exportu");
			}

			try {
				String sOrder = new ParamEncoder("task").encodeParameterName("o");

				String sOrderVal = request.getParameter(sOrder);
				if (Tools.isNullOrEmpty(sOrderVal)) {
					sOrder = new ParamEncoder("group").encodeParameterName("o");
					sOrderVal = request.getParameter(sOrder);
				}

				String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
				String sSortColumnNrVal = request.getParameter(sSortColumnNr);
				if (Tools.isNullOrEmpty(sSortColumnNrVal)) {
					sSortColumnNr = new ParamEncoder("group").encodeParameterName("s");
					sSortColumnNrVal = request.getParameter(sSortColumnNr);
				}
				log.info("sOrder:" + sOrder);
				log.info("sOrderVal:" + sOrderVal);
				// If either number fails to parse, the catch leaves bInternalAction and
				// sortSpecified already set, while the sort values keep their defaults.
				if (sOrderVal != null) {
					bInternalAction = true;
					sortSpecified = true;
					iSortOrderType = Integer.parseInt(sOrderVal);
					iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
				}
			} catch (Exception e) {
				log.info("Blad, brak sort");
			}
			log.info("iPageNr:" + iPageNr + ", iOffset" + iOffset + ", iSortOrderType" + iSortOrderType
					+ ", iSortColumnNr" + iSortColumnNr);

			List<IndexTable> lIndecies = db.GetAllIndecies(sDocClassId);
			List<IndexTable> lShowIndecies = new ArrayList<IndexTable>();

			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

			// Names are replaced in place by their translations, and this same list also feeds the
			// shown columns and the index filters on the page.
			for (int j = 0; j < lIndecies.size(); j++) {
				IndexTable indexTable = lIndecies.get(j);
				indexTable.setIndexName(documentClassService.getDocumentClassIndexTranslation(indexTable.getId(), TranslatedFieldType.NAME));
			}

			// Shown columns follow the order of the form rows, not the class index order, and the
			// scan stops at the first row without a name.
			for (int i = 1; i < variableListForm.length; i++) {
				String sName = variableListForm[i].getVarName();

				if (sName == null) {
					break;
				}
				if (variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0) {
					for (int j = 0; j < lIndecies.size(); j++) {
						IndexTable indexTable = lIndecies.get(j);
						if (indexTable.getId().toString().compareTo(sName) == 0) {
							lShowIndecies.add(indexTable);
							break;
						}
					}
				}
			}

			long lRightsDelete = Authorization.CheckRight(RightTreeBuilder
					.builder().system().archive().docClasses().custom(sDocClassId).delete()
					.build(), sUserName, false);
			long lRightsModify = Authorization.CheckRight(RightTreeBuilder
					.builder().system().archive().docClasses().custom(sDocClassId).modify()
					.build(), sUserName, false);
			long lRightsPrint = Authorization.CheckRight(RightTreeBuilder
					.builder().system().archive().docClasses().custom(sDocClassId).printing()
					.build(), sUserName, false);

			// Combines the delete and modify results into one number for the search, for example
			// delete 2 and modify 1 give 3 + 2 * 4 = 11.
			long lAllRights = lRightsDelete + 1;
			lAllRights += (lRightsModify + 1) * 4;

			String searchPhrase = (String) searchVariableForm.get("searchPhrase");
			SearchFiles.TopDocuments topDocuments = SearchFiles.TopDocuments.EMPTY;
			
			boolean contentSearch = StringUtils.isNotBlank(searchPhrase);
			boolean showBestFragments = "on".equals(searchVariableForm.get("showBestFragments"));
			
			boolean scoreSort = false;
			
			if (contentSearch) {
				topDocuments = searchDocumentContent(searchPhrase, sDocClassId);
				
				// With a phrase, sort columns 0 and 2 mean sorting by score, which defaults to
				// order type 1 unless the user chose a sort. The column number then drops by one,
				// or by two when best fragments are shown, and is clamped at 0; for example column
				// 4 with fragments becomes 2.
				scoreSort = (iSortColumnNr == 0 || iSortColumnNr == 2);
				if (scoreSort && ! sortSpecified) {
					iSortOrderType = 1;
				}
		
				iSortColumnNr -= 1;
				if (showBestFragments) {
					iSortColumnNr -= 1;	
				}
			
				iSortColumnNr = Math.max(iSortColumnNr, 0);
			}
			
			// preparation for presentation in jsp
			List<String[]> additionalCols = new ArrayList<>();

			// additionalCols starts empty and is read afterwards as the extra columns, each entry
			// holding a type key at index 0 and a header label at index 1.
			DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm, sUserName, lAllRights, iSortOrderType, iSortColumnNr, iPageSize, iOffset, bExport, additionalCols);
			
			if (contentSearch) {
				// we already know most restrictive
				documentSearch.addFileIdInRestriction(topDocuments.getDocumentsFileIds());
				// and we'll perform ordering after result list preparation
				documentSearch.addLimitOffset(0, 0);
			}
			
			// Adds ordering on the index row id, file date and version.
			documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
			documentSearch.addOrder(0, "pm_files.file_date");
			documentSearch.addOrder(0, "pm_file_versions.version");

			// The count is taken before any clamping, so it is the full number of matches and not
			// the size of one page.
			iMaxPageSize = documentSearch.count();

			// For example 45 matches at 20 per page give 3 pages, and a request for page 5 is
			// pulled back to page 3 with offset 40; zero matches still count as one page.
			int lastPageNr = (int) Math.ceil((double) iMaxPageSize / (double) iPageSize);
			lastPageNr = lastPageNr > 0 ? lastPageNr : 1;
			if (iPageNr > lastPageNr) {
				iPageNr = lastPageNr;
				iOffset = (iPageNr - 1) * iPageSize;
				if (!contentSearch) {
					documentSearch.addLimitOffset(0, iOffset);
				}
			}
			// An export covers every match, so the offset and page size reported to the page span
			// the whole result.
			if (bExport) {
				iOffset = 0;
				iPageSize = iMaxPageSize;
			}

			try {
				String exportTypeParamName = new ParamEncoder("task").encodeParameterName("e");
				String exportType = request.getParameter(exportTypeParamName);

				// The built-in Excel export runs only for the task-table export parameter with the
				// Excel media code and when the system parameter enables it; any failure is logged
				// and the normal page is rendered instead.
				if (exportType != null
						&& exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())) 
						&& SystemProperties.getBoolean(DefinedSystemParameter.USE_SYSTEM_ARCHIVE_EXCEL_EXPORT)) {
					doExcelExport(documentSearch, lShowIndecies, additionalCols, response);
					return null;
				}

			} catch (Exception e) {
				log.info(e.getMessage(), e);
			}

			// Outside the task path docclassId still holds its initial empty literal, so the class
			// id is taken from form row 0.
			if (docclassId == "") {
				docclassId = variableListForm[0].VarValue;
			}
			DocClassTable docClassTable = db.getDocClass(docclassId);

			request.setAttribute("archiveName",
					documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.NAME));

			List<ExtendedDocumentData> lDocuments = documentSearch.list();
			
			// For a content search this set is taken before the list is cut to one page, so the
			// cache receives the file ids of every match for this user.
			Set<Long> foundFileIds = lDocuments.stream()
					.map(ExtendedDocumentData::getLFileId)
					.collect(Collectors.toSet());
			SpringContext.getBean(DocumentSearchCache.class).put(sUserName, foundFileIds);
			
			// Documents opened from a task carry the task's activity and process ids so the result
			// page can link them back.
			if (source != null && source.compareToIgnoreCase("task") == 0) {
				for (int i = 0; i < lDocuments.size(); i++) {
					DocumentData document = lDocuments.get(i);
					document.setSActivityId(activityId);
					document.setSProcessId(processId);
				}
			}

			if (contentSearch) {
				// Full-text scores are attached to the loaded documents before they can be sorted
				// by score.
				topDocuments.map(lDocuments);
				
				if (scoreSort) {
					// Sorts by ascending score, and order type 1 reverses the list so the highest
					// scores come first.
					Collections.sort(lDocuments, new Comparator<ExtendedDocumentData>(){
						
						@Override
						public int compare(ExtendedDocumentData o1, ExtendedDocumentData o2) {
							return Float.compare(o1.getIndexScore(), o2.getIndexScore());
						}});
					
					if (iSortOrderType == 1) {
						Collections.reverse(lDocuments);
					}
				}
				
				if (! bExport) {
					// Pages in memory; for example offset 40 and size 20 over 47 hits keep entries
					// 40 to 46.
					int toIndex = Math.min(lDocuments.size(), iOffset + iPageSize);
					lDocuments = lDocuments.subList(iOffset, toIndex);
				}
				
				try {
					// Highlighting errors are only logged, so the page still shows results without
					// fragments.
					SearchFiles.highlightBestFragments(Long.valueOf(sDocClassId), topDocuments, lDocuments);
				} catch (Exception e) {
					log.warn("", e);
				}
			}

			// Szukanie akcji przypisanej do danej klasy dokumentow i typu
			// Add_document_to_process

			List<ActionTable> atList = new ArrayList<ActionTable>();
			atList.addAll(DBManagement.GetActionsByType(docclassId, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS));

			// Stops at the first action whose handler type is the rewrite-indexes handler; an
			// error on one action is logged and the scan goes on.
			for (int i = 0; i < atList.size(); i++) {
				try {
					ActionTable at = atList.get(i);
					if (at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) == 0) {
						bRewriteIdxFromDocToProcess = true;
						break;
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			// Delete and print buttons are enabled only when the right equals Authorization.FULL.
			if (lRightsDelete == Authorization.FULL) {
				request.setAttribute("canDelete", "TRUE");
			} else {
				request.setAttribute("canDelete", "FALSE");
			}

			if (lRightsPrint == Authorization.FULL) {
				request.setAttribute("canPrint", "TRUE");
			} else {
				request.setAttribute("canPrint", "FALSE");
			}

			request.setAttribute("alDocuments", lDocuments);
			request.setAttribute("docclassId", docclassId);
			request.setAttribute("contentSearch", contentSearch);
			request.setAttribute("showBestFragments", showBestFragments);
			request.setAttribute("alIndecies", lShowIndecies);
			request.setAttribute("indexFilters", lIndecies);
			request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
			request.setAttribute("iPageSize", new Integer(iPageSize).toString());
			request.setAttribute("iOffset", iOffset);			
			// Stored in the session so that later paging and sorting requests, which reuse the
			// session form, see the same criteria and sort state.
			session.setAttribute("searchDocClassSortColumn", iSortColumnNr);
			session.setAttribute("searchDocClassSortOrder", iSortOrderType);
			session.setAttribute("searchBeanDocClass", searchVariableForm);
			session.setAttribute("lDocuments", lDocuments);
			// The source attribute is set to task for every request, whatever source arrived.
			request.setAttribute("source", "task");
			request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);
			
			Boolean contentSearchEnabled = SystemProperties.getBoolean(DefinedSystemParameter.ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_ENABLED);
			DocumentClass documentClass = documentClassService.get(Long.valueOf(docclassId));
			// The full-text field is offered only when the system parameter is on and the document
			// class has indexing switched on.
			request.setAttribute("contentSearchEnabled", contentSearchEnabled && documentClass.isIndexing());
			
			/*
			 * additional data - not included in init document data 
			 */
			request.setAttribute("additionalCols", additionalCols.toArray());		
			
			if (m_bInternalAction) {
				bInternalAction = true;
			}
			if (allDocumentsDeleted) {
				bInternalAction = false;
			}

			request.setAttribute("auditSuccess", true);

			String strutsMappingType = mapping.getType();
			// Requests mapped to DeleteDocumentAction never get the table-only forward.
			boolean isDeleteAction = 
					StringUtils.isNotBlank(strutsMappingType)
					&& strutsMappingType.equals("com.talrarex.struts.action.DeleteDocumentAction");			
			
			// Task requests get the task page; table-only requests get the result table; fresh
			// searches and deletes get the full result page.
			if (source != null && source.compareToIgnoreCase("task") == 0) {
				return mapping.findForward("showSearchDocClassesResultForTask");
			} else if (bInternalAction && ! isDeleteAction) {
				return mapping.findForward("showSearchDocClassesResultTable");
			} else {
				return mapping.findForward("showSearchDocClassesResult");
			}

		} else {
			return mapping.findForward("welcome");
		}
	}
	
	/**
	 * Runs the full-text query limited to the configured number of hits; any error, including a
	 * missing limit, is logged and yields the empty result.
	 */
	private SearchFiles.TopDocuments searchDocumentContent(String searchPhrase, String documentClassId) {
		
		SearchFiles.TopDocuments topDocuments;
		try {
			Long indexSearchLimit = SystemProperties.getLong(DefinedSystemParameter.ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_LIMIT);
			topDocuments = SearchFiles.searchTop(Long.valueOf(documentClassId), searchPhrase, indexSearchLimit.intValue());
		} catch (Exception e) {
			log.error("", e);
			topDocuments = SearchFiles.TopDocuments.EMPTY;
		}
		
		return topDocuments;
	}

	/**
	 * Writes all results as an xlsx file straight to the response. The header row has an ordinal
	 * column, then the shown indexes, then the additional columns, and each document becomes one
	 * row in that same column order. An empty result still sends a workbook, with an empty sheet.
	 */
	private void doExcelExport(DocumentSearch documentSearch, List<IndexTable> lShowIndecies, 
			List<String[]> additionalCols, HttpServletResponse response) throws Exception {

		int iSize = 0;
		SXSSFWorkbook wb = null;
		SXSSFSheet sheet = null;
		Row row = null;
		Cell cell = null;
		CellStyle headerStyle = null;
		Font bold = null;
		CellStyle dateCellStyle = null;

		int iIterations = 0;
		int iPageSize = 1000;
		int rowNum = 0;
		int colNum = 0;
		int noOfColumns = 0;

		ServletOutputStream os = null;
		try {
			// The streaming workbook keeps 200 rows in memory and writes older rows to compressed
			// temporary files.
			wb = new SXSSFWorkbook(200); // keep 200 rows in memory, exceeding
			// rows will be flushed to disk

			wb.setCompressTempFiles(true);

			sheet = wb.createSheet("-");
			// Streaming sheets can only auto-size columns they tracked before rows were flushed,
			// so tracking must start before any rows are written.
			sheet.trackAllColumnsForAutoSizing();

			headerStyle = wb.createCellStyle();
			headerStyle.setFillPattern(FillPatternType.FINE_DOTS);
			headerStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
			bold = wb.createFont();
			bold.setBold(true);
			bold.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
			headerStyle.setFont(bold);

			dateCellStyle = wb.createCellStyle();
			dateCellStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd"));

			// Tried in order, so full timestamps, timestamps without seconds and plain dates are
			// all recognised.
			String[] datePatterns = new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

			List<ExtendedDocumentData> lDocuments = documentSearch.list();
			if (CollectionUtils.isNotEmpty(lDocuments)) {

				iSize = lDocuments.size();
				log.info("Ilosc wynikow: " + iSize);

				row = sheet.createRow(rowNum++);

				// create header row
				cell = row.createCell(colNum++);
				cell.setCellValue(new XSSFRichTextString("Lp."));
				cell.setCellStyle(headerStyle);
				for (IndexTable index : lShowIndecies) {
					cell = row.createCell(colNum++);
					cell.setCellValue(new XSSFRichTextString(index.getIndexName()));					
					cell.setCellStyle(headerStyle);
				}
				for (String[] additionalCol : additionalCols) {
					cell = row.createCell(colNum++);
					cell.setCellValue(new XSSFRichTextString(additionalCol[1]));					
					cell.setCellStyle(headerStyle);
				}
				
				noOfColumns = row.getLastCellNum();

				// Walks the loaded list in blocks of 1000 rows; the blocks only group the progress
				// logging, since the list is already in memory.
				while (iIterations * iPageSize < iSize) {
					for (int i = iIterations * iPageSize; i < iIterations * iPageSize + iPageSize && i < iSize; i++) {
						ExtendedDocumentData document = lDocuments.get(i);

						// create content rows
						row = sheet.createRow(rowNum++);
						colNum = 0;

						cell = row.createCell(colNum++);
						// rowNum was already advanced past this row, so rowNum - 1 numbers the
						// first data row as 1.
						cell.setCellValue(rowNum - 1);

						List<IndexData> indeciesData = document.getAlIndecies();
						for (IndexTable index : lShowIndecies) {
							cell = row.createCell(colNum++);							
							// A document without data for a shown index leaves that cell empty.
							for (IndexData indexData : indeciesData) {
								if (indexData.getId() == index.getId().longValue()) {									
									writeCell(indexData.getValue(), index.getIndexType(), cell, dateCellStyle, datePatterns);
									break;
								}
							}
						}
						
						for (String[] additionalCol : additionalCols) {
							cell = row.createCell(colNum++);
							String type = additionalCol[0];
							String value = getAdditionalColumnValue(type, document);
							writeCell(value, type, cell, dateCellStyle, datePatterns);							
						}
					}

					iIterations++;
					log.info("Iteracja: " + iIterations);
				}
				// autosizing columns
				for (int i = 0; i <= noOfColumns; i++) {
					// Widths are computed from the tracked rows once all rows exist.
					sheet.autoSizeColumn(i);
				}
			} else {
				log.info("Brak wynikow");
			}
			// The workbook is written only after the headers are set, since headers cannot change
			// once the output stream is written.
			response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
			response.addHeader("6578706f7274", "true");
			os = response.getOutputStream();
			wb.write(os);
			os.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (wb != null) {
				// dispose deletes the temporary files the streaming workbook created, and runs on
				// success and failure alike.
				wb.dispose();
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				throw e;
			}
			
		}

	}

	/**
	 * Chooses the cell type from the index or column type: blank values become text, integer and
	 * version values become whole numbers, and float values become decimals. Types containing
	 * "date" become date cells when a pattern matches, and anything else becomes text. A
	 * non-numeric value for an integer or float type throws out of the export.
	 */
	private void writeCell(String value, String type, Cell cell, CellStyle dateCellStyle, String[] datePatterns)
	{
		if (StringUtils.isBlank(value)) {
			cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
		} else if ("integer".equals(type) || "fileVersions.version".equals(type)) { 
			cell.setCellValue(Integer.valueOf(value));								
		} else if ("float".equals(type)) {
			// normalizacja wartoci (PL locale - separator pozycji po przecinku, separator okregow po spacji)
			// jesli Excel ma byc uruchamiany na serwerze to tam tez jest potrzebna normalizacja
			value = value.replace(",", ".").replace(" ", "");							
			// Normalises Polish-style numbers, for example "1 234,5" becomes "1234.5" and then
			// 1234.5.
			cell.setCellValue(Double.valueOf(value));								
		} else if (type.contains("date")) {
			// A value that matches none of the patterns stays as its text instead of failing the
			// export.
			try {
				Date date = DateUtils.parseDate(value,
						datePatterns);
				cell.setCellValue(date);
				cell.setCellStyle(dateCellStyle);
			} catch (Exception e) {
				cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));	
			}
		} else {
			cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
		}
	}
	/*
	 * some usability - handle escape, so user don't see \n escape sequence in excel
	 */
	private String escapeExcelColumnValue(String rawValue) {
		// Escaping first turns control characters into visible sequences so that only tabs and
		// carriage returns are replaced before everything is unescaped back. For example a tab, CR
		// and LF in "a\tb\r\nc" end up as "a    b \nc", keeping the line break.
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
	 * Maps an additional column type key to the matching document field; dates carry the time,
	 * checkout dates do not, and an unknown key gives an empty string.
	 */
	private String getAdditionalColumnValue(String type, ExtendedDocumentData document) {
		String value = "";
		if ("date".equals(type)) {
			Date date = document.getDate();
			if (date != null) {
				value = DateFormatUtils.format(document.getDate(), "yyyy-MM-dd HH:mm:ss");
			}
		} else if ("owner".equals(type)) {
			value = document.getOwner();
		} else if ("fileVersions.version".equals(type)) {
			value = document.getFileVersions().getVersion().toString();
		} else if ("state".equals(type)) {
			value = document.getState();
		} else if ("fileVersions.checkout_date".equals(type)) {
			Date checkout = document.getFileVersions().getCheckout_date();
			if (checkout != null) {
				value = DateFormatUtils.format(document.getFileVersions().getCheckout_date(), "yyyy-MM-dd");
			}
		} else if ("fileVersions.checkout_user".equals(type)) {
			value = document.getFileVersions().getCheckout_user();
		} else if ("fileVersions.comment".equals(type)) {
			value = document.getFileVersions().getComment();
		} else if ("org_name".equals(type)) {
			value = document.getOrg_name();
		}
		return value;
	}	
}
