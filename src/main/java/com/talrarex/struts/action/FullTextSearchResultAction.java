package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.Dokumenty;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.FullTextSearch.meta.SearchMeta;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

public class FullTextSearchResultAction extends Action {

	private static final Logger log = Logger.getLogger(FullTextSearchResultAction.class);
	private Boolean fullTextSearchSource;
	private DBManagement dbManagement = new DBManagement();
	private DocumentClassService documentClassService =  ServiceFactory.getDocumentClassService();


	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		log.info("******************************FullTextSearchResultAction start********************");
		// Current session
		HttpSession session = request.getSession(false);
		String username = session != null ? (String) session.getAttribute("username") : null;
		if (session != null && !StringUtils.isEmpty(username)) 
		{
			Set<Dokumenty> trafienia = new HashSet<Dokumenty>();
			Set<Dokumenty> contentSearchResults = new HashSet<Dokumenty>();
			Set<Dokumenty> indexSearchResults = new HashSet<Dokumenty>();

			FullTextSearchForm ftsform = (FullTextSearchForm) form;
			boolean showBodyOnly;
			if (isSearchFormEmpty(ftsform)) 
			{
				ftsform = (FullTextSearchForm) session.getAttribute("fullTextSearchForm");
				showBodyOnly = true;
			} 
			else 
			{
				session.setAttribute("fullTextSearchForm", ftsform);
				showBodyOnly = Boolean.TRUE.equals(fullTextSearchSource);
			}
			
			// Phrase
			String phrase = getPhrase(ftsform);
			String sourcePhrase = new String(phrase); 
			
			// Check if empty
			if (StringUtils.isEmpty(phrase)) 
			{
				log.info("******************************FullTextSearchResultAction end: nothing to search********************");
				// Display warning about empty input.
				request.getSession().setAttribute("message", true);
				ShowArchiveViewsAction archiveViewsAction = createEmptyPhraseAction();
				return archiveViewsAction.execute(mapping, form, request,response);
			}
			phrase = fixQuotes(phrase);

			// Array of selected document class ids
			String[] documentClasses = ftsform.getWybrane_klasy();

			List<String> directories = new ArrayList<String>();
			int definedPageSize = UsersManagement.getUserDefinedPageSize(username);
			request.setAttribute("iPageSize", definedPageSize);
			SearchMeta meta = new SearchMeta();
			meta.setPhrase(phrase);
			meta.setShowContent(hasShowFilesContent(ftsform));
			// Get index directories
			if (documentClasses != null) 
			{
				try 
				{
					for (int i = 0; i < documentClasses.length; i++) 
					{

						if (documentClasses[i].equals("on") || documentClasses[i].equals("true"))
						{
							DocClassTable documentClassEntity = dbManagement.getDocClass(documentClasses[i - 1]);
							// Check if directory exists and at least one file (index) is within
							File documentClassPath = new File(documentClassEntity.getDocClassIndexPath());
							if(documentClassPath.exists() && documentClassPath.listFiles().length > 0)
							{
								directories.add(documentClassEntity.getDocClassIndexPath());
							}
						}

					} // End for
				} 
				catch (Exception ex) 
				{
					log.error(ex.getMessage(), ex);
				}
			} 

			// Search documents
			if (directories.size() > 0)
			{
				try
				{
					contentSearchResults.addAll(SearchFiles.Search(directories, "content", meta));
					indexSearchResults.addAll(SearchFiles.Search(directories, "index", meta));
				}
				catch (Exception ex) 
				{
					log.error(ex.getMessage(), ex);
				}
				
				List<Results> results = new ArrayList<Results>();
				Map<Long, String> conditionQueryCache = new HashMap<>(); 
				Map<String, Boolean> modifyRightCache = new HashMap<>();
				Map<String, Boolean> deleteRightCache = new HashMap<>(); 
				I18NCustom i18NCustom = new I18NCustom(LocaleContextHolder.getLocale());
				if (contentSearchResults != null && !contentSearchResults.isEmpty())
				{
					for (Dokumenty document: contentSearchResults)
					{
						Results foundDocument = prepareFullTextSearchResults(document, true, username, conditionQueryCache, modifyRightCache, deleteRightCache, i18NCustom);
						if(foundDocument != null)
						{
							results.add(foundDocument);
						}
					}
				}
				
				if (indexSearchResults != null && !indexSearchResults.isEmpty())
				{
					// Skip documents already found by the content search
					for(Dokumenty document: indexSearchResults)
					{
						if(contentSearchResults.contains(document))
						{
							continue;
						}
						Results foundDocument = prepareFullTextSearchResults(document, false, username, conditionQueryCache, modifyRightCache, deleteRightCache, i18NCustom);
						if(foundDocument != null)
						{
							results.add(foundDocument);
						}
					}
				}
				
				request.setAttribute("trafienia", results.size());
				request.setAttribute("fraza", sourcePhrase);
				request.setAttribute("wyniki_szukania", results);
				request.setAttribute("showContent", meta.isShowContent());

				log.info("******************************FullTextSearchResultAction end********************");
				if (showBodyOnly) 
				{
					fullTextSearchSource = null;
					return mapping.findForward("showSearchResultBody");
				} 
				else
				{
					return mapping.findForward("showSearchResult");
				}
			}
			else
			{
				log.info("******************************FullTextSearchResultAction end: empty document class********************");
				// Display warning about empty document class or no indexes in
				// selected document classes
				request.getSession().setAttribute("message", true);
				ShowArchiveViewsAction showArchiveViewsAction = createEmptyDocumentClassAction();
				return showArchiveViewsAction.execute(mapping, form, request,response);
			}
		}
		else 
		{
			log.info("******************************FullTextSearchResultAction end: no user logged on********************");
			return mapping.findForward("disconnect");
		}
	}

	/**
	 *  Prepare full-text search results for display on website
	 * @param document -full-text search indexed data
	 * @param isContentSearch - is content or metadata search
	 * @param username - current username
	 * @param conditionQueryCache - condition query cache for performance optimization
	 * @param modifyRightCache - modify right cache for performance optimization
	 * @param deleteRightCache - delete right cache for performance optimization
	 * @param i18NCustom - tool for document class and document metadata names translation
	 * @return results from full-text search
	 */
	private Results prepareFullTextSearchResults(Dokumenty document, boolean isContentSearch, String username, Map<Long, String> conditionQueryCache, Map<String, Boolean> modifyRightCache, Map<String, Boolean> deleteRightCache, I18NCustom i18NCustom) 
	{
		Results result = null;
		// Get all data concerning the document
		DocClassTable documentClassEntity = dbManagement.getDocClass(document.getType_id());
		String conditionQuery = getConditionQuery(username, conditionQueryCache, documentClassEntity.getId());
		DocumentData documentData = dbManagement.GetDocument(document.getType_id(), document.getDocument_id(), conditionQuery);
		if (documentData != null)
		{
			result = new Results();
			result.setClass_name(documentClassService.getDocumentClassTranslation(documentClassEntity.getId(), TranslatedFieldType.NAME));

			result.setScore(document.getScore() * 100);
			Boolean hasModifyRight = getModifyRight(username, modifyRightCache, document);
			Boolean hasDeleteRight = getDeleteRight(username, deleteRightCache, document);

			result.setTool_tip_link(createToolTip(documentData));
			result.setAction_link(createFullLink(username, document, documentData, hasModifyRight, hasDeleteRight));
			result.setHidden_document_link(createHiddenDocumentLink(documentData));
			
			String extract;
			// For full-text search (content), use the indexed data field - content. For metadata search, extract data - concatenation of document class metadata as a string  
			if(isContentSearch)
			{
				extract = document.getContent();
			}
			else
			{
				 extract = documentData.getAlIndecies().stream()
							.filter(documentIndexes -> StringUtils.isNoneBlank(documentIndexes.getValue()))
							.map(documentIndexes -> documentClassService.getDocumentClassIndexTranslation(documentIndexes.getId(), TranslatedFieldType.NAME) + " : " + documentIndexes.getValue())
							.collect(Collectors.joining(", "));
			}
			
			try 
			{
				result.setExtract(new String(extract.getBytes("UTF-8"), "UTF-8"));
			} 
			catch (Exception ex)
			{
				log.error(ex.getMessage(), ex);
				result.setExtract(extract);
			}
			

		}
		return result;
	}

	/**
	 * Get modification right - access to this class without data concerning document - use from cache or database
	 * @param username - username of current user
	 * @param modifyRightCache - document class - modify right flag cache
	 * @param document - full-text search indexed data
	 * @return modification right flag
	 */
	private Boolean getModifyRight(String username, Map<String, Boolean> modifyRightCache, Dokumenty document) 
	{
		Boolean hasModifyRight = false;
		String documentType = document.getType_id();
		if(!modifyRightCache.containsKey(documentType))
		{
			// Modify right
			hasModifyRight = hasModifyRight(document, username);
			modifyRightCache.put(documentType, hasModifyRight);
		} 
		else
		{
			hasModifyRight = modifyRightCache.get(documentType);
		}
		return hasModifyRight;
	}

	/**
	 * Get delete right - access to this class without data concerning document - use from cache or database
	 * @param username - username of current user
	 * @param deleteRightCache - document class - delete right flag cache
	 * @param document - full-text search indexed data
	 * @return delete right flag
	 */
	private Boolean getDeleteRight(String username, Map<String, Boolean> deleteRightCache, Dokumenty document) 
	{
		Boolean hasDeleteRight = false;
		String documentType = document.getType_id();
		if(!deleteRightCache.containsKey(documentType))
		{
			// Delete right
			hasDeleteRight = hasDeleteRight(document, username);
			deleteRightCache.put(documentType, hasDeleteRight);
		} 
		else
		{
			hasDeleteRight = deleteRightCache.get(documentType);
		}
		return hasDeleteRight;
	}

	/**
	 * Get condition query - access to this class without data concerning document - use from cache or database 
	 * @param username - username of current user
	 * @param conditionQueryCache - condition query cache
	 * @param docClassEntityId - identifier of document class
	 * @return condition query for the document class
	 */
	private String getConditionQuery(String username, Map<Long, String> conditionQueryCache, Long docClassEntityId)
	{
		String conditionQuery = "";
		if(!conditionQueryCache.containsKey(docClassEntityId))
		{
			conditionQuery = Authorization.GetDocClassConditionProtection(" ", username, String.valueOf(docClassEntityId));
			conditionQueryCache.put(docClassEntityId, conditionQuery);
		}
		else
		{
			conditionQuery = conditionQueryCache.get(docClassEntityId);
		}
		return conditionQuery;
	}

	public void setSource(String source) {
		if (source.compareToIgnoreCase("fts") == 0) {
			fullTextSearchSource = true;
		}
	}

	/**
	 * Create link for hidden document
	 */
	private String createHiddenDocumentLink(DocumentData documentData) 
	{
		return "fileName="
				+ Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()));
	}

	private String createFullLink(String username, Dokumenty document, DocumentData documentData, boolean hasModifyRight, boolean hasDeleteRight) 
	{
		String link = createLink(documentData);
		if (hasModifyRight) 
		{
			link = addModifyLink(document, documentData, link);
		}

		if (hasDeleteRight) 
		{
			link = addDeleteLink(document, documentData, link);
		}
		return link;
	}

	private String addDeleteLink(Dokumenty document, DocumentData documentData, String link)
	{
		link = link
				+ " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="
				+ documentData.getLDocumentId() + "&docClassId=" + document.getType_id() + "&source=fts"
				+ "&fileId=" + documentData.getLFileId() + "\",	id: \"documentsTable\", postFunction: FreezeScreenAndClose() }); return false;'"
				+ ">"
				// Usun
				+ MessageHelper.getMessage("Usun")
				+ "</a>";
		return link;
	}

	private String addModifyLink(Dokumenty document, DocumentData documentData, String link)
	{
		link = link
				+ " | <a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""
				// Zmiana dokumentu
				+ MessageHelper.getMessage("Zmiana_dokumentu")
				+ "\",\"EditDocument.do?documentId="
				+ documentData.getLDocumentId()
				+ "&docClassId="
				+ document.getType_id()
				+ "&source=fts\"); return false;'"
				+ ">"
				// Zmien
				+ MessageHelper.getMessage("Zmien") + "</a>";
		return link;
	}

	private boolean hasDeleteRight(Dokumenty document, String username)
	{
		String rightType = RightTreeBuilder.builder()
				.system()
				.archive()
				.docClasses()
				.custom(document.getType_id())
				.delete()
				.build();
		return Authorization.CheckRight(rightType, username, false) == Authorization.FULL;
	}

	private boolean hasModifyRight(Dokumenty document, String username)
	{
		String rightType = RightTreeBuilder.builder()
				.system()
				.archive()
				.docClasses()
				.custom(document.getType_id())
				.modify()
				.build();
		return Authorization.CheckRight(rightType, username, false) == Authorization.FULL;
	}

	private String createLink(DocumentData documentData)
	{
		return "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(documentData.getLFileId())) + "')> "
				// Pokaz
				+ MessageHelper.getMessage("Pokaz") + "</A>";
	}

	private String createToolTip(DocumentData documentData)
	{
		String url = createUrl(documentData);
		String script = createScript(url);
		return "<a href=\"javascript:void(0)\" onclick=\"" + script + "\"><div class=\"dvnt-icon-info-circle dvnt-blue-icon info-link\"></div></a>";
	}

	private String createScript(String url)
	{
		String script = "showPopup('" + url + "', '" 
				+ MessageHelper.getMessage("Informacje_o_dokumencie") + "', event.pageX, event.pageY, {width: 330}); return false;";
		return script;
	}

	private String createUrl(DocumentData documentData)
	{
		return "ShowDocumentInformation.do?fileId=" +
				Tools.encodeStringBase64(String.valueOf(documentData.getLFileId())) + "&docClassId=" +
				documentData.getLDocClassId();
	}

	private boolean isSearchFormEmpty(FullTextSearchForm ftsform)
	{
		return ftsform.getWybrane_klasy() == null && ftsform.getFraza() == null;
	}
	
	private ShowArchiveViewsAction createEmptyDocumentClassAction()
	{
		ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
		showArchiveViewsAction.m_bDefaultTab = true;
		showArchiveViewsAction.m_sDefaultTab = "search";
		//Nie wybrano żadnej klasy dokumentów lub w wybranych klasach nie ma indeksów.
		showArchiveViewsAction.m_sMessage = MessageHelper.getMessage("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow");
		showArchiveViewsAction.m_sMessageType = "error";
		return showArchiveViewsAction;
	}
	
	/**
	 * Check if the checkbox for showing file content is marked.
	 */
	private Boolean hasShowFilesContent(FullTextSearchForm ftsform) 
	{
		if(ftsform.getShowContent() != null)
		{
			return ftsform.getShowContent().equals("true") || ftsform.getShowContent().equals("on");
		}
		return false;
	}

	/**
	 * Create action which generate error that no search phrase was entered
	 */
	private ShowArchiveViewsAction createEmptyPhraseAction()
	{
		ShowArchiveViewsAction archiveViewsAction = new ShowArchiveViewsAction();
		archiveViewsAction.m_bDefaultTab = true;
		archiveViewsAction.m_sDefaultTab = "search";
		// Nie wprowadzono szukanej frazy. Proszę wprowadzić zapytanie.
		archiveViewsAction.m_sMessage = MessageHelper.getMessage("Nie_wprowadzono_szukanej_frazy") + " " + MessageHelper.getMessage("Prosze_wprowadzic_zapytanie");
		
		archiveViewsAction.m_sMessageType = "error";
		return archiveViewsAction;
	}
	
	private String getPhrase(FullTextSearchForm ftsform)
	{
		String phrase;
		try 
		{
			phrase = ftsform.getFraza().trim();
		} 
		catch (Exception ex) 
		{
			log.error(ex.getMessage(), ex);
			phrase = "";
		}
		return phrase;
	}
	
	/**
	 * If the query has exactly one quote which is not escaped, escape it so the lucene query stays valid.
	 * @param phrase
	 * @return Correct lucene query.
	 */
	private String fixQuotes(String phrase)
	{
		int countQ = StringUtils.countMatches(phrase, "\"");
		if(countQ == 1 && (phrase.indexOf("\"") == 0 || phrase.charAt(phrase.indexOf("\"") - 1) != '\\'))
		{
			return phrase.replace("\"", "\\\"");
		}
		return phrase;
	}

}
