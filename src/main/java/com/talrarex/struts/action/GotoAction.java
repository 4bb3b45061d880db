/*
 * Turns a request that names a document class or a link, plus index values, into a document
 * search, then sends the user to the one matching file, to a result list, or to the welcome page.
 * execute first converts the requested name and each index name taken from parameters such as
 * indices[...] or indices<...> to Polish letters, and collects them in vIndices and
 * hmParamIndecis. For "class" it checks read rights on the class, maps each index name to an
 * IndexTable of that class and searches with a limit of 500. For "link" it checks read rights on
 * the link, adds the link's own index names, groups the connected document class indexes per
 * class, and runs a link search whose criteria prepareLinkIndexes builds. The total hit count then
 * picks the forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Struts action behind the "go to" search by name; it keeps no state between requests, and all
 * working data lives in locals of execute.
 */
public class GotoAction extends Action {
  private static final Logger log = LoggerFactory.getLogger(GotoAction.class);

  /**
   * Only a search value of "class" or "link", in any case, runs a search; any other value, or
   * none, falls through to the welcome forward. A right other than FULL returns showErrorMessage
   * with the Brak_uprawnien text before any search runs.
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
    I18N oMessage = new I18N(request);
    I18NCustom i18NCustom = new I18NCustom(request);

    // The user name stored in the session is used for the rights checks and is passed to the link
    // search.
    HttpSession session = request.getSession(false);
    String sUserName = (String) session.getAttribute("username");

    // When this system parameter is off, both branches treat the user as having FULL rights and
    // skip the check.
    boolean auth = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);

    String sSearchType = request.getParameter("search");
    String sSearchObject = request.getParameter("name");
    // This value is overwritten by the loop variable in both branches before it is used.
    String sSearchIndexId = request.getParameter("indices");
    // Reused: it first holds each parameter name, then the requested value for the current index.
    String sSearchObjectValue = "";

    ArrayList alShowIndecies = new ArrayList();
    String sObjId = null;
    ArrayList alDocuments = null;
    Vector<String> vIndices = new Vector();
    // Filled only in the link branch: document class id as text mapped to that class's IndexTable
    // entries and their requested values.
    HashMap<String, HashMap> hmDocIndecis = new HashMap<String, HashMap>();
    // Index name, after conversion, mapped to the raw parameter value.
    HashMap<String, String> hmParamIndecis = new HashMap<String, String>();

    int k = 0;
    // Replaces each of the twelve listed characters with its Polish letter, e.g. 'ê' becomes 'ę'
    // and '£' becomes 'Ł', so lookups by name use Polish letters. The loop runs once per character
    // of the name, so an empty name is left as it is.
    while (k < sSearchObject.length()) {
      sSearchObject = sSearchObject.replace('³', 'ł');
      sSearchObject = sSearchObject.replace('¹', 'ą');
      sSearchObject = sSearchObject.replace('ê', 'ę');
      sSearchObject = sSearchObject.replace('ñ', 'ń');
      sSearchObject = sSearchObject.replace('æ', 'ć');
      sSearchObject = sSearchObject.replace('¿', 'ż');
      sSearchObject = sSearchObject.replace('¥', 'Ą');
      sSearchObject = sSearchObject.replace('£', 'Ł');
      sSearchObject = sSearchObject.replace('Ê', 'Ę');
      sSearchObject = sSearchObject.replace('Æ', 'Ć');
      sSearchObject = sSearchObject.replace('Ñ', 'Ń');
      sSearchObject = sSearchObject.replace('¯', 'Ż');
      k++;
    }

    Map<String, String[]> mParameterMap = request.getParameterMap();
    Object[] obj = mParameterMap.keySet().toArray();

    // The order of vIndices follows the key order of the parameter map.
    for (int i = 0; i < obj.length; i++) {
      sSearchObjectValue = (String) obj[i];
      // The index name is the text between the first '[' and the first ']', or, if either is
      // missing, between '<' and '>'. E.g. indices[Nr] gives Nr; a bare "indices" or a name with
      // neither pair is skipped.
      if (sSearchObjectValue.startsWith("indices")) {
        int iPos = sSearchObjectValue.indexOf('[');
        int iEnd = sSearchObjectValue.indexOf(']');
        if (iPos < 0 || iEnd < 0) {
          iPos = sSearchObjectValue.indexOf('<');
          iEnd = sSearchObjectValue.indexOf('>');
        }
        if (iPos < 0 || iEnd < 0) {
          continue;
        }
        String sIndex = sSearchObjectValue.substring(iPos + 1, iEnd);
        // Backslashes become forward slashes, e.g. a\b becomes a/b.
        sIndex = sIndex.replace('\\', '/');

        // Same character conversion as for the requested name.
        sIndex = sIndex.replace('³', 'ł');
        sIndex = sIndex.replace('¹', 'ą');
        sIndex = sIndex.replace('ê', 'ę');
        sIndex = sIndex.replace('ñ', 'ń');
        sIndex = sIndex.replace('æ', 'ć');
        sIndex = sIndex.replace('¿', 'ż');
        sIndex = sIndex.replace('¥', 'Ą');
        sIndex = sIndex.replace('£', 'Ł');
        sIndex = sIndex.replace('Ê', 'Ę');
        sIndex = sIndex.replace('Æ', 'Ć');
        sIndex = sIndex.replace('Ñ', 'Ń');
        sIndex = sIndex.replace('¯', 'Ż');

        vIndices.add(sIndex);
        // The value is read under the original parameter name, because sIndex may differ from it.
        // Two parameters that convert to the same index name add that name twice to vIndices, and
        // the later value replaces the earlier one in hmParamIndecis.
        String value = request.getParameter(sSearchObjectValue);
        log.info("sIndex:" + sIndex);
        log.info("value:" + value);
        hmParamIndecis.put(sIndex, value);
      }
    }

    DBManagement dbm = new DBManagement();
    LinkService linkService = SpringContext.getBean(LinkService.class);
    String sFileId = "";
    long LFileId;
    Long resultCount = 0L;
    // At most this many documents are fetched per search; resultCount holds the total that the
    // search reports.
    Integer limit = 500;

    if (!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("class") == 0) {
      // A class that is not found only logs an error; alDocuments stays null, so the request ends
      // at the welcome forward.
      DocClassTable docclass = dbm.getDocClassByName(sSearchObject);
      if (docclass != null) {
        int rights;
        String rightsToCheck;

        if (!auth) {
          rights = Authorization.FULL;
        } else {
          rightsToCheck = RightTreeBuilder.builder().system().archive().docClasses().custom(docclass.getId()).read().build();
          rights = Authorization.checkRight(rightsToCheck, sUserName, false, false);
        }

        // Only FULL passes; any weaker right refuses access.
        if (Authorization.FULL != rights) {
          request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
          return mapping.findForward("showErrorMessage");
        }
        sObjId = docclass.getId().toString();
        IndexTable index;
        HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
        // Every requested name adds an entry to alShowIndecies, null if the class has no such
        // index, so the list page gets one entry per requested name. Only indexes that are found,
        // with their names translated, take part in the search.
        for (int z = 0; z < vIndices.size(); z++) {
          sSearchIndexId = vIndices.get(z);
          index = dbm.getIndexByNameInDocClass(docclass.getId().toString(), sSearchIndexId);
          alShowIndecies.add(index);
          if (index != null) {
            index.setIndexName(i18NCustom.getString(index.getIndexName()));
            sSearchObjectValue = hmParamIndecis.get(sSearchIndexId);
            hmIndecies.put(index, sSearchObjectValue);
          } else {
            log.info("Brak indeksu " + sSearchIndexId + " w klasie dokumentów: " + sSearchObject);
          }
        }

        // Searches this class with the collected index values, at most limit rows; getTotal drives
        // the routing below and getData gives the rows.
        CountedResult<DocumentData> documents = DBManagement.SearchDocClassCounted(
                hmIndecies,
                docclass.getId().toString(),
                "",
                "",
                "",
                limit,
                0,
                0,
                0,
                0L,
                false);

        resultCount = documents.getTotal();
        alDocuments = (ArrayList<DocumentData>) documents.getData();

        // Translates each document's class name for display. sFileId is overwritten each time, so
        // it ends as the last document's file id; it is used only when there is exactly one hit.
        for (int j = 0; j < alDocuments.size(); j++) {
          DocumentData documentData = (DocumentData) alDocuments.get(j);
          LFileId = documentData.getLFileId();
          sFileId = new StringBuilder().append(LFileId).toString();

          documentData.setLDocClassName(i18NCustom.getString(documentData.getLDocClassName()));
        }
      } else {
        log.error("Document class [{}] does not exist. Cannot show documents.", sSearchObject);
      }
    }
    // Separate check, not an else: since the two strings differ, at most one branch runs per
    // request.
    if (!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("link") == 0) {
      String rightsToCheck;
      Long LDocClassId;
      Long LIndexId;
      HashMap<IndexTable, String> hmIndecies;
      VariableListForm[] linkIndexes;
      ArrayList<String> alSearchedDocClasses;
      int rights;
      long LFileId1;

      Link link = SpringContext.getBean(LinkService.class).getByName(sSearchObject);
      if (link != null) {
        // Adds each index of the link that was not requested, so vIndices covers all link indexes.
        // The added names have no entry in hmParamIndecis, so their value below is null.
        List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(link.getId());
        for (LinkIndex li : linkIndices) {
          if (!vIndices.contains(li.getName())) {
            vIndices.add(li.getName());
          }
        }
        if (!auth) {
          rights = Authorization.FULL;
        } else {
          // Read right on this link; as for classes, anything but FULL is refused.
          rightsToCheck = RightTreeBuilder.builder().system().archive().links().custom(link.getId()).read().build();
          rights = Authorization.checkRight(rightsToCheck, sUserName, false, false);
        }

        if (Authorization.FULL != rights) {
          request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
          return mapping.findForward("showErrorMessage");
        }
        sObjId = link.getId().toString();

        for (int z = 0; z < vIndices.size(); z++) {
          sSearchIndexId = vIndices.get(z);
          // A requested name that is not an index of this link is only logged and skipped. For a
          // found index, the name is replaced by its translation before it goes into
          // alShowIndecies.
          Optional<LinkIndex> linkIndex1 = linkService.getLinkIndexByName(link.getId(), sSearchIndexId);

          if (linkIndex1.isPresent()) {
            linkIndex1.get().setName(
                    linkService.getLinkIndexTranslation(
                            linkIndex1.get().getId(),
                            TranslatedFieldType.NAME)
            );
            alShowIndecies.add(linkIndex1.get());

            // Each connection ties this link index to an index of some document class. E.g.
            // connections to class 7 index 12 and class 9 index 30 give hmDocIndecis {"7": {index
            // 12: value}, "9": {index 30: value}}.
            List<LinkConnection> linkConnections = linkService.getLinkConnectionsForLinkIndex(
                    linkIndex1.get().getId(),
                    "documentClass", "documentClassIndex");
            for (LinkConnection lc : linkConnections) {
              LDocClassId = lc.getDocumentClass().getId();
              LIndexId = lc.getDocumentClassIndex().getId();
              hmIndecies = hmDocIndecis.get(LDocClassId.toString());

              // The first connection for a class creates its map; later link indexes add to that
              // same map.
              if (hmIndecies == null) {
                hmIndecies = new HashMap();
              }
              IndexTable index = DBManagement.getIndex(LIndexId.toString());
              sSearchObjectValue = hmParamIndecis.get(sSearchIndexId);

              hmIndecies.put(index, sSearchObjectValue);
              hmDocIndecis.put(LDocClassId.toString(), hmIndecies);
            }
          } else {
            log.info("Brak indeksu " + sSearchIndexId + " w zestawie dokumentów: " + sSearchObject);
          }
        }

        // Search criteria: a linkId entry, then one entry per found link index.
        linkIndexes = prepareLinkIndexes(alShowIndecies, link.getId(), hmParamIndecis);
        // Only the class ids reach the search; the per-class index maps in hmDocIndecis are not
        // passed on.
        alSearchedDocClasses = new ArrayList<>(hmDocIndecis.keySet());

        CountedResult<DocumentData> documents = dbm.searchLinkCounted(
                linkIndexes,
                sUserName,
                "",
                "",
                limit,
                0,
                0,
                0,
                alSearchedDocClasses,
                false,
                auth);


        resultCount = documents.getTotal();
        alDocuments = (ArrayList<DocumentData>) documents.getData();

        // sFileId takes the first document's file id only, because it is set only while still
        // empty.
        for (int j = 0; j < alDocuments.size(); j++) {
          DocumentData documentData = (DocumentData) alDocuments.get(j);
          LFileId1 = documentData.getLFileId();
          if (Tools.isNullOrEmpty(sFileId)) {
            sFileId = new StringBuilder().append(LFileId1).toString();
          }
        }
      } else {
        log.error("Document set [{}] does not exist. Cannot show documents.", sSearchObject);
      }
    }

    // The page size is the total when it is at most 500, otherwise the limit, e.g. a total of 37
    // gives 37 and 1200 gives 500.
    Integer pageSize = resultCount < 501 ? resultCount.intValue() : limit;

    if (alDocuments != null) {
      log.info("alDocuments.size(): " + resultCount);
    } else {
      log.info("" + "alDocuments.size(): null");
    }

    // Exactly one hit: its file id is Base64-encoded into ShowFileAction, and that action's
    // forward is returned directly.
    if (alDocuments != null && resultCount == 1) {
      ShowFileAction fileAction = new ShowFileAction();
      fileAction.m_sFileId = Tools.encodeStringBase64(sFileId);
      return fileAction.execute(mapping, form, request, response);
    } else if (alDocuments != null
            && resultCount > 1
            && !Tools.isNullOrEmpty(sSearchType)
            && sSearchType.compareToIgnoreCase("class") == 0) {
      request.setAttribute("alDocuments", alDocuments);
      request.setAttribute("docclassId", sObjId);
      request.setAttribute("alIndecies", alShowIndecies);
      request.setAttribute("pageSize", pageSize.toString());
      return (mapping.findForward("showDocumentList"));
    } else if (alDocuments != null
            && resultCount > 1
            && !Tools.isNullOrEmpty(sSearchType)
            && sSearchType.compareToIgnoreCase("link") == 0) {
      // For links the result list also goes into the session under two names, besides the request.
      request.getSession().setAttribute("alDocuments", alDocuments);
      request.getSession().setAttribute("alDocumentsA", alDocuments);
      request.setAttribute("alDocuments", alDocuments);
      request.setAttribute("docclassId", sObjId);
      request.setAttribute("name", sSearchObject);
      request.setAttribute("alIndecies", alShowIndecies);
      request.setAttribute("pageSize", pageSize.toString());
      return (mapping.findForward("showLinkDocumentList"));
    }
    // Reached when there is no search type, no class or link is found, there are no hits, or the
    // search type is neither value.
    return (mapping.findForward("welcome"));
  }

  /**
   * Builds the link search criteria. The first entry carries linkId as name and the link id as
   * value. Each index then gets its id as both var ID and name, "on" for show, and its type, so
   * two indexes give three entries.
   */
  private VariableListForm[] prepareLinkIndexes(ArrayList<LinkIndex> indexDefinitions, Long linkId,
                                                Map<String, String> hmParamIndecis) {
    VariableListForm first = new VariableListForm();
    first.setVarName("linkId");
    first.setVarValue(linkId.toString());

    List<VariableListForm> idx = new ArrayList<>();
    idx.add(first);

    for (LinkIndex index : indexDefinitions) {
      VariableListForm idxEntry = new VariableListForm();
      idxEntry.setVarID(index.getId().toString());
      idxEntry.setVarName(index.getId().toString());
      idxEntry.setVarShow("on");
      idxEntry.setVarType(index.getType());

      // The value is looked up by the index's current name, which for entries from execute is the
      // translated name set there; no match leaves varValue unset.
      Object idxValue = hmParamIndecis.get(index.getName());
      if (idxValue != null) {
        idxEntry.setVarValue(idxValue.toString());
      }

      idx.add(idxEntry);
    }

    return idx.toArray(new VariableListForm[idx.size()]);
  }
}
