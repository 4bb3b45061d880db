/*
 * Loads the comments of a workflow process, turns each one into HTML-safe text and marks which
 * ones the current user may delete. Requests enter through execute, which checks for a logged-in
 * session and calls the five-argument GetComments, and the shorter overloads call that method with
 * an empty history. Each comment object in the database list is changed in place. Its text is
 * escaped, with web addresses optionally turned into anchor tags, line breaks become <BR>, its
 * date is formatted and its user name is replaced by the real name from Shark.
 */
package com.talrarex.struts.action;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ShowCommentsAction extends Action {
	public static Logger log = Logger.getLogger(ShowCommentsAction.class);
    
    /**
     * Pobierza komentarze do szczegolow procesu oraz zadania (jesli parametr activityId = null)
     */
    public ArrayList GetComments(HttpServletRequest request, String sProcessId, String sActivityId) {
    	// An empty history means edit mode, so deletion rights follow the activity and author
    	// checks, and links here stay plain text.
    	return this.GetComments(request, sProcessId, sActivityId, "",false);
    }


    /**
     * Pobierza komentarze do szczegolow procesu oraz zadania (jesli parametr activityId = null)
     */
    public ArrayList GetComments(HttpServletRequest request, String sProcessId, String sActivityId, Boolean formatHttpLinks) {
    	return this.GetComments(request, sProcessId, sActivityId, "", formatHttpLinks);
    }
    
    /**
     * Pobierza komentarze do szczegolow procesu oraz zadania
     */
    public ArrayList GetComments(HttpServletRequest request, String sProcessId, String sActivityId, String history, Boolean formatHttpLinks) {
        // The session is fetched without creating one and used at once, so callers must already
        // have a session holding the username; execute checks this before calling.
        HttpSession session = request.getSession(false);
        String sUserName = (String)session.getAttribute("username");
        DBManagement dbm = new DBManagement();
        ArrayList alComments = dbm.GetAllCommentsForProcess(sProcessId);
        CommentsTable commentsTable;
        //formatowanie daty komentarza
        SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
        boolean bHistory = false;
        for (int i = 0; i < alComments.size(); i++) {
            commentsTable = (CommentsTable)alComments.get(i);
            if (formatHttpLinks) {
                String comment = commentsTable.getComment();
                StringBuffer formattedComment = new StringBuffer();
                //Pattern - hiperlink, tag a, zgodność Case-Insensitive
                Pattern p = Pattern.compile("(http(s)?://|www.)([^<> \\n\\r\\f]+)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(comment);
                
                // lastIndex marks the end of the previous match, so the text between matches is
                // escaped and copied once, and the tail is added after the loop.
                int lastIndex = 0;
                while (m.find()) {
                    //pojedynczy hiperlink
                    String url = m.group();
                    //utworzenie hiperlinka
                    String httpLink = "<a href=\"";
                    //jesli hiperlink nie zaczyna się od 'http' to dodaj 'http://'
                    if (!url.substring(0,4).equalsIgnoreCase("http")) {
                        httpLink += "http://";
                    }
                    //dodaj hiperlink do komentarza
                    httpLink += escapeHtml(url) + "\">" + escapeHtml(url) + "</a>";
                    //wytnij czesc komentarza przed pojedynczym hiperlinkiem
                    String c1 = escapeHtml(comment.substring(lastIndex, m.start()));
                    lastIndex = m.end();
                    //nowy sformatowany komentarz
                    formattedComment.append(c1);
                    formattedComment.append(httpLink);
                }
                //dodaj pozostałą czesc komentarza
                formattedComment.append(escapeHtml(comment.substring(lastIndex)));
                //ustaw sformatowany komentarz
                commentsTable.setComment(formattedComment.toString());
            } else {
                // In both branches the text is escaped before newlines are replaced below, so the
                // inserted <BR> tags stay as markup.
                commentsTable.setComment(escapeHtml(commentsTable.getComment()));
            }
            
            //wprowadzenie znaczków nowego wiersza
            commentsTable.setComment(commentsTable.getComment().replace("\n", "<BR>"));
            
            // Any non-empty history makes every comment read-only. Otherwise a comment is
            // deletable only when an activity id was given, the comment belongs to that activity
            // and its author is the session user.
            if (history != null && history.compareToIgnoreCase("") != 0) {
                bHistory = true;
                commentsTable.setBCanDelete(false);
            }
            else {
                if (sActivityId != null && commentsTable.getActivityId().compareTo(sActivityId) == 0 && commentsTable.getUserId().compareTo(sUserName) == 0)
                    commentsTable.setBCanDelete(true);
                else
                    commentsTable.setBCanDelete(false);
            }
            // The timestamp is taken as milliseconds since the epoch and formatted with the shared
            // database date pattern.
            String data = sdf.format(new Date(commentsTable.getTimestamp().longValue()));
            commentsTable.setCommentDate(data);

            try {
                String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().
                                   getUserRealName(commentsTable.getUserId());
                commentsTable.setUserName(sRealName);

            } catch (BaseException ex) {
                // A failed real-name lookup is only logged, so that comment keeps the user name it
                // already had.
                log.error(ex.getMessage(), ex);
            }
        }
        return alComments;
    }

    /**
     * Replaces &, <, >, the double quote and the single quote with entities and copies every other
     * character unchanged, so a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		log.info("******************************ShowCommentsAction********************");
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") !=
				null) {
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String history = request.getParameter("history");
			// A missing history parameter becomes empty, which GetComments treats as edit mode,
			// where a user's own comments on the activity can be deleted.
			if (history == null) history = "";
			ArrayList alComments = this.GetComments(request, processId, activityId, history, true);
			request.setAttribute("alComments",alComments);

            request.setAttribute("processId", processId);
            request.setAttribute("history", history);
			return (mapping.findForward("showComments"));
		}
		return (mapping.findForward("disconnect"));
	}
}
