/*
 * Runs a search for documents under one archive link and prepares the results view. The criteria
 * come from a DynaActionForm that is kept in the session, so a later request flagged tableRequest
 * reruns the same search for paging, sorting or export. Page number, export flag and sort order
 * are read from displaytag parameters for the table id task and turned into offset, page size and
 * sort arguments for DBManagement.searchLinkCounted. The found rows, index columns and paging
 * figures are then set on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.DocumentData;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.LinkIndexDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.tags.TableTagParameters;
import org.displaytag.util.ParamEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchLinksAction extends Action{

    private static final Logger log = LoggerFactory.getLogger(SearchLinksAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
        log.info("******************************SearchLinksAction********************");

        // getSession(false) never creates a session, so a request with no session, or with no
        // username in it, goes to the welcome forward.
        HttpSession session = request.getSession(false);
        request.setAttribute("activeTab","ShowArchiveViews.do");
        if(session!=null && session.getAttribute("username")!=null )
        {
            String sUserName = (String)session.getAttribute("username");


            boolean bInternalAction = false; //wewnetrzna akcja, paging albo sort
            int iSortColumnNr = 0, iSortOrderType = 0;

            LinkService linkService = SpringContext.getBean(LinkService.class);
            // Boolean.valueOf is true only for the text true, ignoring case; a missing parameter
            // gives false, meaning a fresh search from the submitted form.
            boolean tableRequest = Boolean.valueOf(request.getParameter("tableRequest"));

            ArrayList<String> alSearchedDocClasses = new ArrayList<>();

            DynaActionForm searchVariableForm = (DynaActionForm)form;

            // For table requests the submitted form is replaced by the one saved by the earlier
            // search, so paging and sorting keep the first criteria; the chosen form is saved back
            // to the session either way.
            if (tableRequest) {
                searchVariableForm = (DynaActionForm)session.getAttribute("searchLinkForm");
            }
            session.setAttribute("searchLinkForm", searchVariableForm);

            // Element 0 of lines holds the link id in VarValue; the elements from 1 on describe
            // the link's indices.
            VariableListForm[] variableListForm = (VariableListForm[])searchVariableForm.get("lines");
            VariableListForm[] docclassesListForm = (VariableListForm[])searchVariableForm.get("docclasses");

            String linkId = variableListForm[0].VarValue;

            String sDateStart = (String)searchVariableForm.get("dateStart");
            String sDateFinish = (String)searchVariableForm.get("dateFinish");
            // The flag is true only when the value is exactly on; any other value, or none, gives
            // false.
            Boolean showDate = "on".equals((String)searchVariableForm.get("showDate"));
            // Collects ids of document classes whose value is on, ignoring case; the scan stops at
            // the first entry with a null VarID, so later entries are never read.
            if(docclassesListForm!=null)
                for(int z=0
                    ;z<docclassesListForm.length && docclassesListForm[z].VarID!=null
                    ;z++)
                {
                    if(docclassesListForm[z].VarValue!=null)
                    {
                        if(docclassesListForm[z].VarValue.compareToIgnoreCase("on")==0)
                        {
                            alSearchedDocClasses.add(docclassesListForm[z].VarID);
                        }
                    }
                }

            //limit display results
            boolean bExport = false;
            int iMaxPageSize = 0, iPageSize, iOffset = 0, iPageNr = 0;

            DBManagement dbm = new DBManagement();
            // The user's page size is both the row limit given to the search and the step that
            // turns a page number into an offset.
            iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);

            try{
                ParamEncoder paramEncoder = new ParamEncoder("task");
                String pageNr = paramEncoder.encodeParameterName(TableTagParameters.PARAMETER_PAGE);
                log.info("pageNr:"+pageNr);
                String sVal = request.getParameter(pageNr);
                log.info("sVal:"+sVal);
                // A missing or non-numeric page makes parseInt throw, leaving page 0 and offset 0;
                // page 3 with a page size of 20 gives offset (3 - 1) * 20 = 40, and page 0 would
                // go negative, so it is clamped to 0.
                iPageNr = Integer.parseInt(sVal);
                iOffset = (iPageNr - 1) * iPageSize;
                if(iOffset < 0)
                    iOffset = 0;
            }
            catch(Exception e)
            {
                log.info("Blad, Brak paging");
            }
            try{
                ParamEncoder paramEncoder = new ParamEncoder("task");
                String exportType = paramEncoder.encodeParameterName(TableTagParameters.PARAMETER_EXPORTTYPE);
                log.info("exportType:"+exportType);
                String sVal = request.getParameter(exportType);
                log.info("sVal:"+sVal);
                if(sVal!=null)
                    bExport = true;
            }
            catch(Exception e)
            {
                log.info("Blad, brak exportu");
            }

            try{
                ParamEncoder paramEncoder = new ParamEncoder("task");
                String sOrder = paramEncoder.encodeParameterName(TableTagParameters.PARAMETER_ORDER);
                String sSortColumnNr = paramEncoder.encodeParameterName(TableTagParameters.PARAMETER_SORT);
                log.info("sOrder:"+sOrder);
                String sOrderVal = request.getParameter(sOrder);
                String sSortColumnNrVal = request.getParameter(sSortColumnNr);
                log.info("sOrderVal:"+sOrderVal);
                // Both numbers are parsed only when an order is given; if the sort column is then
                // missing or non-numeric, parseInt throws after iSortOrderType is set, so the
                // order is kept and the column stays 0.
                if(sOrderVal!=null)
                {
                    bInternalAction = true;
                    iSortOrderType = Integer.parseInt(sOrderVal);
                    iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
                }
            }
            catch(Exception e)
            {
                log.info("Blad, brak sort");
            }
            log.info("iPageNr:"+iPageNr+", iOffset"+iOffset+", iSortOrderType"+iSortOrderType+", iSortColumnNr"+iSortColumnNr);

            log.info("iPageNr:"+iPageNr+", iOffset"+iOffset);

            // The link id must parse as a long; each index gets its translated name and
            // description and a reference to the link before it is turned into a DTO.
            Link link = linkService.getLink(Long.valueOf(linkId));
            List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));
            for (LinkIndex linkIndex : linkIndices) {
                linkIndex.setName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
                linkIndex.setDescription(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
                linkIndex.setLink(link);
            }

            List<LinkIndexDto> alShowIndecies = new ArrayList<>();

            // Starts at 1 to skip the link id entry and stops at the first line with no name; each
            // line with VarShow on whose name equals an index id adds that index as a display
            // column, in form order.
            for(int i=1;i<variableListForm.length;i++)
            {


                String sName = variableListForm[i].getVarName();
                if(sName==null)
                    break;
                if(variableListForm[i].VarShow!=null)
                {
                    if(variableListForm[i].VarShow.compareToIgnoreCase("on")==0)
                    {
                        for (LinkIndex linkIndex : linkIndices) {
                            if (linkIndex.getId().toString().equals(sName)) {
                                alShowIndecies.add(LinkIndexDto.from(linkIndex));
                                break;
                            }
                        }
                    }
                }
            }

            List<DocumentData> alDocuments;
            // With no document class chosen the database is not queried and the view gets an empty
            // list with a total of 0.
            if(!alSearchedDocClasses.isEmpty())
            {
                CountedResult<DocumentData> foundDocuments;
                // When exporting, -1 is passed for both page size and offset in place of the
                // paging values.
                int tempPageSize = bExport ? -1 : iPageSize;
                int tempOffset = bExport ? -1 : iOffset;
                try {
                    foundDocuments = dbm.searchLinkCounted(
                            variableListForm,
                            sUserName,
                            sDateStart,
                            sDateFinish,
                            tempPageSize,
                            tempOffset,
                            iSortOrderType,
                            iSortColumnNr,
                            alSearchedDocClasses,
                            showDate,
                            true);
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    // An ArrayIndexOutOfBoundsException from the search is reported through the
                    // showLinkSearchError forward with a localized message, keeping the link id on
                    // the request.
                    request.setAttribute("linkId",linkId);
                    request.setAttribute("errorMessage", MessageHelper.getMessage("Bledna_konfiguracja_powiazan_indeksow"));
                    return mapping.findForward("showLinkSearchError");

                }
                // The total match count sizes the table; after an export the offset is reset to 0
                // and the page size set to that total, so the view treats all rows as one page.
                iMaxPageSize = (int)foundDocuments.getTotal();
                alDocuments = foundDocuments.getData();
                if (bExport) {
                    iOffset = 0;
                    iPageSize = iMaxPageSize;
                }
            }
            else
            {
                alDocuments = new ArrayList<>();
            }

            // The file ids of the returned documents are stored in the DocumentSearchCache under
            // the user name; the set is empty when no search ran.
            Set<Long> foundFileIds = alDocuments.stream().map(DocumentData::getLFileId).collect(Collectors.toSet());
            DocumentSearchCache documentSearchCache = SpringContext.getBean(DocumentSearchCache.class);
            documentSearchCache.put(sUserName, foundFileIds);

            // indexFilters holds every index of the link, while alIndecies holds only those chosen
            // for display.
            List<LinkIndexDto> linkIndexDtos = linkIndices.stream().map(LinkIndexDto::from).collect(Collectors.toList());
            request.setAttribute("linkName",linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
            request.setAttribute("linkId",linkId);
            request.setAttribute("alDocuments", alDocuments);
            request.setAttribute("alIndecies", alShowIndecies);
            request.setAttribute("indexFilters", linkIndexDtos);
            request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
            request.setAttribute("iPageSize", new Integer(iPageSize).toString());
            request.setAttribute("iOffset", iOffset);
            request.setAttribute("auditSuccess", true);
            request.setAttribute("searchLinkForm", searchVariableForm);

            // Table requests and fresh searches use separate forwards, showSearchLinkResultTable
            // and showSearchLinksResult.
            if (tableRequest) {
                return mapping.findForward("showSearchLinkResultTable");
            } else {
                return mapping.findForward("showSearchLinksResult");
            }
        }
        else
            return mapping.findForward("welcome");
    }
}
