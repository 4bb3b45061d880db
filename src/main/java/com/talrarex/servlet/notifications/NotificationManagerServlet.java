/*
 * Answers the browser's notification requests for the user of the current session. The "type"
 * parameter picks the action: "latest" and "list" return notifications, "unconfirmed" returns a
 * count, "confirm" marks one as confirmed, and "add" creates a notification from a JSON message.
 * All of them go through NotificationManager. The user name is the session attribute "username"
 * that AbstractAuthenticator.InternalAuthenticationResult sets at login. Without a session or that
 * attribute, the response is empty with the default status. The same happens for an unknown type,
 * a confirm, or an add, except that those three still have the JSON content type set.
 */
package com.talrarex.servlet.notifications;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.Notification;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.notifications.Helpers;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class NotificationManagerServlet extends HttpServlet {

	private static final long serialVersionUID = -6429870757312725609L;
	private static final Logger log = Logger
            .getLogger(NotificationManagerServlet.class);

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // false does not create a session, so an unauthenticated caller never gets one from here.
        HttpSession session = req.getSession(false);
        String username;
        if (session != null) {
            if ((username = (String) session.getAttribute("username")) != null) {
                String type = req.getParameter("type");
                // Set before any branch runs, so types that write nothing still send an empty body
                // typed as JSON.
                resp.setContentType("application/json");
                PrintWriter printer = resp.getWriter();
                if ("latest".equals(type)) {
                    List<Notification> notifications = NotificationManager
                            .getInstance().getToasts(username);
                    // Dates in this response use the database date format, not the dd/MM/yyyy of
                    // "list".
                    Gson gson = new GsonBuilder().setDateFormat(
                            DBManagement.CONST_DATEFORMAT).create();
                    String result = gson.toJson(notifications);
                    printer.write(result);

                } else if ("list".equals(type)) {
                    // start and limit are required: a missing or non-numeric value throws
                    // NumberFormatException out of doPost.
                    int start = Integer.valueOf(req.getParameter("start"));
                    int limit = Integer.valueOf(req.getParameter("limit"));

                    List<Notification> list = NotificationManager.getInstance()
                            .getNotifications(username, start, limit);
                    // This is the user's total count, not the size of this page, so the client can
                    // page through records with totalCount.
                    int count = NotificationManager.getInstance()
                            .getCountAllNotifsForUser(username);
                    Map<String, Object> totalResult = new HashMap<String, Object>();
                    totalResult.put("totalCount", count);
                    totalResult.put("records", list);
                    Gson gson = new GsonBuilder()
                            .setDateFormat("dd/MM/yyyy").create();
                    String result = gson.toJson(totalResult);
                    printer.write(result);
                } else if ("unconfirmed".equals(type)) {
                    Map<String, Object> totalResult = new HashMap<String, Object>();
                    int count = NotificationManager.getInstance()
                            .getCountUnconfirmed(username);
                    // The "failure" key only appears when something is unconfirmed: count 0 gives
                    // {"count":0}, and count 2 adds failure as true or false.
                    if (count > 0) {
                        totalResult.put("failure",
                                NotificationManager.getInstance()
                                        .isUnconfirmedFailure(username));
                    }
                    totalResult.put("count", count);
                    log.info("Unconfirmed: " + count);
                    Gson gson = GsonFactory.getGson();
                    String result = gson.toJson(totalResult);
                    printer.write(result);
                } else if ("confirm".equals(type)) {
                    // id is required in the same way as start and limit; the response stays empty.
                    int id = Integer.valueOf(req.getParameter("id"));
                    NotificationManager.getInstance().confirm(id, username);
                } else if ("add".equals(type)) {
                    // Dodaj nową notkę
                    if (Helpers.isNotificationsEnabled()) {
                        String messageJSON = req.getParameter("message");
                        JsonParser parser = new JsonParser();
                        // The message parameter must be a JSON object; "message" and
                        // "receiverType" are required (a missing one throws NullPointerException),
                        // while sender, failure and receiverName are optional.
                        JsonObject object = (JsonObject) parser.parse(messageJSON);
                        Notification notification = new Notification();
                        notification.setMessage(object.get("message").getAsString());
                        if (object.has("sender")) {
                            notification.setSender(object.get("sender").getAsString());
                        } else {
                            // With no explicit sender, the notification is attributed to the
                            // logged-in user.
                            notification.setSender(username);
                        }
                        if (object.has("failure")) {
                            notification.setFailure(object.get("failure")
                                    .getAsBoolean());
                        }
                        // Stays null when no receiverName is given, and NotificationReceiver is
                        // built with that null.
                        String receiverName = null;
                        if (object.has("receiverName")) {
                            receiverName = object.get("receiverName").getAsString();
                        }
                        NotificationReceiverType notifType = NotificationReceiverType
                                .getForString(object.get("receiverType")
                                        .getAsString());
                        NotificationReceiver receiver = new NotificationReceiver(
                                notifType, receiverName);
                        NotificationManager.add(notification, receiver);
                    }
                }
            }
        }
    }
}
