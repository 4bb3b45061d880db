/*
 * Removes one activity row from a notification definition and reloads the notification's activity
 * list for the showNewNotificationActivity view. Without a session user the request goes to
 * disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationProcActTable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteNotificationActivityAction extends Action {

	private static final Logger LOG = Logger.getLogger(DeleteNotificationActivityAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		LOG.trace("****************************** DeleteNotificationActivity *********************************");

		try {
			HttpSession oSession = request.getSession(false);

			if (oSession == null || oSession.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}

			String notificationDefId = request.getParameter("notificationDefId");
			String notificationProcActDefId = request.getParameter("notificationProcActDefId");

			try {
				DBManagement dbManagement = new DBManagement();
				List<NotificationProcActTable> result = dbManagement
						.getNotificationProcActByNotificationDefId(notificationDefId);

				if (result != null) {
					// When the notification has a single row, a row for the same process
					// definition with an empty activity is added before the delete. This way the
					// notification keeps a row tied to its process.
					if (result.size() == 1) {
						dbManagement.addNotificationProcAct(new NotificationProcActTable(notificationDefId,
								result.get(0).getProcessDefId(), ""));
					}

					dbManagement.deleteNotificationProcActById(notificationProcActDefId);
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}

			request.setAttribute("alNotificationActivityInfo",
					EditNotificationAction.getNotificationActivityInfo(notificationDefId, oSession));

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return mapping.findForward("showNewNotificationActivity");
	}

}
