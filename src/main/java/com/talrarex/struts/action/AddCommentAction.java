/*
 * Records a user's comment on a workflow process activity and then shows the refreshed comment
 * list. The logged-in user from the session becomes the comment author. The request supplies the
 * process, activity and text, and the comment service stores the comment. Afterwards
 * ShowCommentsAction loads the comments for the same process and activity into the request for the
 * "showComments" view.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddCommentAction extends Action {

    public static Logger log = Logger.getLogger(AddCommentAction.class);

    public AddCommentAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        log.info("******************************AddCommentAction********************");

        HttpSession session = request.getSession(false); //false - jesli nie istnieje,   to ma si ei nie tworzyc
        // Without a session or a logged-in user name, the request goes to "disconnect" and nothing
        // is saved.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("disconnect");
        }
        String userName = (String) session.getAttribute("username");
        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        String comment = request.getParameter("comment");

        // A missing or whitespace-only comment is not stored, but the list is still reloaded and
        // shown. A non-blank comment is stored as sent, without trimming.
        if (comment != null) {
            if (!comment.trim().equalsIgnoreCase("")) {
                Date dt = new Date();
                // The timestamp is in milliseconds since the epoch, taken from the current server
                // time.
                long time = dt.getTime();
                CommentService cs = ServiceFactory.getCommentService();
                Comment c = new Comment();
                c.setProcessId(processId);
                c.setActivityId(activityId);
                c.setUserId(userName);
                c.setComment(comment);
                c.setTimestamp(new Long(time));

                cs.createComment(c);
            }
        }
        ShowCommentsAction showCommentsAction = new ShowCommentsAction();
        ArrayList alComments = showCommentsAction.GetComments(request, processId, activityId, true);
        request.setAttribute("alComments", alComments);
        request.setAttribute("processId", processId);

        return mapping.findForward("showComments");
    }
}
