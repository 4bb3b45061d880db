/*
 * Lists the links a user may see. getLinks loads all links and opens one database connection that
 * every right check shares. It keeps the links where the user's right is FULL or PARTIAL,
 * replacing their name and description with translations, and closes the connection in finally.
 * execute only forwards to the links page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinksAction extends Action {
  private static final Logger log = LoggerFactory.getLogger(LinksAction.class);

  /**
   * Links come back in the service's order, with only the permitted ones kept; an empty list
   * results when the service returns null or none pass.
   */
  public List<Link> getLinks(String sUserName) {
    LinkService linkService = ServiceFactory.getLinkService();
    List<Link> links = linkService.getAll();
    List<Link> alOutLinks = new ArrayList<Link>();

    Connection connection = null;

    try {
      connection = DBManagement.ConnectToDB();
      if (links != null) {

        for (int i = 0; i < links.size(); i++) {
          Link link = links.get(i);
          // The right is checked on the link node itself, with no read() step, over the shared
          // connection.
          int iRight = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().custom(link.getId()).build(), sUserName, false, connection);

          // Any other right value drops the link; name and description are translated only for
          // kept links.
          if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL) {
            link.setName(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
            link.setDescription(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.DESCRIPTION));

            alOutLinks.add(link);
          }
        }

      }

    } finally {
      // Runs even when a check throws, so the connection is closed on every path.
      DBManagement.CloseConnection(connection);
    }

    return alOutLinks;
  }

  // The links the user may see, as the links list page shows them
  public ArrayList GetLinks(HttpServletRequest request, String sUserName) {
    // Copies the filtered list into a new ArrayList.
    return new ArrayList<Link>(getLinks(sUserName));
  }

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) {
    log.info("******************************LinksAction********************");
    // Always forwards to showLinks and reads nothing from the request.
    return (mapping.findForward("showLinks"));
  }
}
