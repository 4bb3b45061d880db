/*
 * Builds a drawable model of a Shark XPDL workflow process and streams it as a PNG. `execute`
 * reads the request parameters and looks the process up either by definition id (plus package id)
 * or by running process instance id. `GetProcessForDisplay` loads the package and its
 * `WorkflowProcess` and converts activities, ordered participants and transitions, with their JaWE
 * graph coordinates, into draw objects added to both a `Proces` and a `DrawImageMap`. It then
 * records history and current activity ids. A flag chooses between building the `Proces`
 * (`createProces`) or only attaching the `DrawImageMap` to it.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.drawImage.DrawImageMap;
import com.talrarex.util.drawImage.MyPoint2D;
import com.talrarex.util.drawImage.Participant;
import com.talrarex.util.drawImage.Proces;
import com.talrarex.util.drawImage.Transition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.Transitions;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class GenerateImageAction extends Action
{

	/**
	 * Fallback values that `GetProcessForDisplay` uses when the matching argument is null. They
	 * belong to the action instance, not to a request.
	 */
	public String sSize = "";
	public String sProcessId = "";
	public String sActivityId = "";
	public static Logger log = Logger.getLogger(GenerateImageAction.class);

	public static I18Nxpdl xpdl = new I18Nxpdl();

	/**
	 * Instance-based lookup that always builds the full process (draw-image-only flag false).
	 */
	public Proces GetProcessForDisplayByProcessId(HttpServletRequest request, String processId,
		String activityId, String sSize)
	{
		return GetProcessForDisplay(request, null, null, processId, activityId, sSize, false);
	}

	/**
	 * Definition-based lookup passes no process or activity id, so both fall back to the instance
	 * fields inside `GetProcessForDisplay`.
	 */
	public Proces GetProcessForDisplayByProcessDefinitionId(HttpServletRequest request,
		String sProcessDefinitionId, String processPackageId, String sSize, boolean bGenerateDrawImageOnly)
	{
		return GetProcessForDisplay(request, sProcessDefinitionId, processPackageId, null, null,
			sSize, bGenerateDrawImageOnly);
	}

	public Proces GetProcessForDisplayByProcessId(HttpServletRequest request, String processId,
		String activityId, String sSize, boolean bGenerateDrawImageOnly)
	{
		return GetProcessForDisplay(request, null, null, processId, activityId, sSize, bGenerateDrawImageOnly);
	}

	private Proces GetProcessForDisplay(HttpServletRequest request, String sProcessDefinitionId,
		String processPackageId, String processId, String activityId, String sSize,
		boolean bGenerateDrawImageOnly)
	{
		// A request-bound `I18Nxpdl` local that shadows the static field, so names are resolved
		// from this request.
		I18Nxpdl xpdl = new I18Nxpdl(request);
                
		log.trace("GetProcessForDisplay(" + processId + " ," + activityId + " ," + sSize + ")");
                
                
		// Does not create a session. A null session is handled later, where the history is read.
		HttpSession session = request.getSession(false);
                
		if (activityId == null)
		{
			activityId = this.sActivityId;
		}
		if (processId == null)
		{
			processId = this.sProcessId;
		}
		if (sSize == null)
		{
			sSize = this.sSize;
		}
                
		DrawImageMap drawImage = new DrawImageMap();
		Proces proces = new Proces();
		String sCurActivityDefId = "";
		String sProcessDefId = "";
		try
		{
			org.enhydra.shark.xpdl.elements.Package pack = null;
			// Without a definition id, the process definition and current activity definition ids
			// are derived from the running instance through the Shark admin interface. In
			// definition mode `sCurActivityDefId` stays "".
			if (sProcessDefinitionId == null)
			{
				sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
					.getProcessDefinitionId(processId);
				sCurActivityDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
					.getActivityDefinitionId(processId, activityId);
				pack = SharkFunctions.getPackageManager().getPackageByProcessId(processId);
			}
			else
			{
				sProcessDefId = sProcessDefinitionId;
                                // The package is looked up by package id first, and searched by
                                // process definition id only when that returns null.
                                pack=SharkFunctions.getPackageManager().getPackage(processPackageId);
                                if (pack == null){
                                    pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
                                }
			}
			log.info("sProcessDefId:" + sProcessDefId + " sCurActivityDefId:" + sCurActivityDefId);
			WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
			log.info("wp:" + wp);
			Activities activities = wp.getActivities();
			// Slot `i` corresponds to position `i` in `activities`.
			com.talrarex.util.drawImage.Activities[] drawActivities = new com.talrarex.util.drawImage.Activities[activities
				.size()];

			for (int i = 0; i < activities.size(); i++)
			{
				Activity act = (Activity) activities.get(i);
				// A null activity leaves its slot null, and that null is still added to both lists
				// below, keeping positions aligned.
				if (act != null)
				{
					drawActivities[i] = new com.talrarex.util.drawImage.Activities();
					drawActivities[i].setActivityId(act.getId());
					// Display names come from the translation key built from package, process and
					// activity ids.
					drawActivities[i].setActivityName(
                                                xpdl.getString(
                                                XpdlKey.forPackage(pack.getId())                        
                                                        .forProcess(sProcessDefId)
                                                        .forActivity(act.getId())
                                                        .getKey())
                                              );                                 
					String sPerformer = act.getPerformer();
					ExtendedAttributes eas = act.getExtendedAttributes();
					// An empty performer falls back to the `JaWE_GRAPH_PARTICIPANT_ID` extended
					// attribute.
					if (sPerformer.compareTo("") == 0
						&& eas.containsElement("JaWE_GRAPH_PARTICIPANT_ID"))
					{
						sPerformer = eas.getFirstExtendedAttributeForName(
							"JaWE_GRAPH_PARTICIPANT_ID").getVValue();

					}
					drawActivities[i].setParticipantId(sPerformer);

					// The offset is stored as "x,y": "120,45" gives x=120, y=45. Non-numeric parts
					// throw `NumberFormatException`, which the `BaseException` catch below does
					// not handle.
					if (eas.containsElement("JaWE_GRAPH_OFFSET"))
					{
						String sPoints = eas.getFirstExtendedAttributeForName("JaWE_GRAPH_OFFSET").getVValue();
						String[] aPoints = sPoints.split(",");
						int xPoint = new Integer(aPoints[0]).intValue();
						int yPoint = new Integer(aPoints[1]).intValue();
						drawActivities[i].setAiPoints(xPoint, yPoint);
					}
				}
				drawImage.getAlActivities().add(drawActivities[i]);
				proces.addActivity(drawActivities[i]);
			}

			// Participants
			if (wp.getExtendedAttributes().containsElement("JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER"))
			{
				// Participants are drawn only when this attribute exists. Its value is a
				// semicolon-separated id list in display order: "p1;p2" gives two slots.
				String sPartOrdered = wp.getExtendedAttributes().getFirstExtendedAttributeForName(
						"JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER").getVValue();
				String[] asPartOrdered = sPartOrdered.split(";");
				Participants participants = wp.getParticipants();
				Participants pkgparticipants=pack.getParticipants();
                                // A process with no participants of its own uses the package's
                                // participants. Each id is also tried against the package list
                                // when the first lookup misses.
                                if(participants.size()==0){
                                    participants=pack.getParticipants();
                                }
				Participant[] drawParticipants = new Participant[asPartOrdered.length];
				for (int i = 0; i < asPartOrdered.length; i++)
				{
					org.enhydra.shark.xpdl.elements.Participant part = null;
                                      part = participants.getParticipant(asPartOrdered[i]);
                                      if(part==null){
                                          part = pkgparticipants.getParticipant(asPartOrdered[i]);    
                                      }
					
					drawParticipants[i] = new Participant();
                                        // Ids that match no participant are skipped and never
                                        // added, so fewer lanes than listed ids can be drawn.
                                        String sPartId=asPartOrdered[i];
                                        String sPartName = asPartOrdered[i];
                                        
					if (part != null)
					{
                                                sPartId=part.getId();
                                                // The name lookup receives two keys: one scoped to
                                                // the process and one scoped to the package only.
                                                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcessDefId);
                                            
						sPartName = xpdl.getString(
                                                            XpdlKey.forPackage(packageId)
                                                                    .forProcess(sProcessDefId)
                                                                    .forParticipant(sPartId)
                                                                    .getKey(),
                                                            XpdlKey.forPackage(packageId)
                                                                    .forParticipant(sPartId)
                                                                    .getKey()
                                                    );
						drawParticipants[i].setParticipantId(sPartId);
						drawParticipants[i].setParticipantName(sPartName);
						proces.addParticipant(drawParticipants[i]);
						drawImage.getAlParticipant().add(drawParticipants[i]);
					}
				}
			}
			// transitions
			Transitions transitions = wp.getTransitions();
			// Transitions use the same slot-per-index layout as the activities.
			Transition[] drawTransitions = new Transition[transitions.size()];

			for (int i = 0; i < transitions.size(); i++)
			{
				org.enhydra.shark.xpdl.elements.Transition trans = (org.enhydra.shark.xpdl.elements.Transition) transitions
					.get(i);
				drawTransitions[i] = new Transition();
				drawTransitions[i].setActivityFromId(trans.getFrom());
				drawTransitions[i].setActivityToId(trans.getTo());
				drawTransitions[i].setTransitionCondition(trans.getCondition().toValue());

				ExtendedAttributes eas = trans.getExtendedAttributes();
				// Break points are "x,y" pairs joined by "-": "100,40-100,90" gives the points
				// (100,40) and (100,90).
				if (eas.containsElement("JaWE_GRAPH_BREAK_POINTS"))
				{
					String sPoints = eas.getFirstExtendedAttributeForName("JaWE_GRAPH_BREAK_POINTS").getVValue();
					String[] aPoints = sPoints.split("-");
					MyPoint2D[] transitionPoints = new MyPoint2D[aPoints.length];
					for (int z = 0; z < aPoints.length; z++)
					{
						String[] aPoint = aPoints[z].split(",");
						int xPoint = new Integer(aPoint[0]).intValue();
						int yPoint = new Integer(aPoint[1]).intValue();
						transitionPoints[z] = new MyPoint2D(xPoint, yPoint);
					}
					drawTransitions[i].setTransitionPoints(transitionPoints);
				}
				proces.addTransition(drawTransitions[i]);
				drawImage.getAlTransition().add(drawTransitions[i]);
			}

		} catch (BaseException e1)
		{
			log.error(e1.getLocalizedMessage(), e1);
		}

		HistoryVariable[] activitiesHistory = null;

		// get processHistory
		activitiesHistory = session == null ? null : (HistoryVariable[]) session.getAttribute("activitiesHistory");

		// Definition-mode calls reach this point with `processId` taken from the `sProcessId`
		// field. An empty value skips history entirely.
		if (!Tools.isNullOrEmpty(processId))
		{
			if (activitiesHistory == null)
			{
				activitiesHistory = HistoryVariable.getProcessHistory(processId);
			}

			// add to list
			for (int i = 0; i < activitiesHistory.length; i++)
			{
				try
				{
					if (activitiesHistory[i].getActivityKey() != null)
					{
						String sActivityDefId = "";
						String sState = activitiesHistory[i].getActivityState();

						// Entries whose state equals "1000001", compared ignoring case, are
						// skipped. Every other entry is mapped to its activity definition id and
						// recorded.
						if (sState.compareToIgnoreCase("1000001") != 0)
						{
							sActivityDefId = Shark.getInstance().getAdminInterface().getAdminMisc()
								.getActivityDefinitionId(processId, activitiesHistory[i].getActivityKey());
							proces.addHistoryEntry(sActivityDefId);
							drawImage.getAlHistoryActivities().add(sActivityDefId);
						}
					}
				} catch (BaseException e)
				{
					log.error(e.getLocalizedMessage(), e);
				}
			}

		}

		// add current activities to list
		proces.addActiveListEntry(sCurActivityDefId);
		// In definition mode the recorded current activity is "".
		drawImage.getAlCurrentActivities().add(sCurActivityDefId);
		// `false` builds the process model through `createProces()`. `true` only attaches the
		// collected `DrawImageMap`.
		if (!bGenerateDrawImageOnly)
		{
			proces.createProces();
		} else
		{
			proces.setDrawImage(drawImage);
		}
		return proces;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
	{
		Proces proces = null;

		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");
		String sSize = request.getParameter("imageSize");
		// `imageSize` is required: a missing or non-numeric value throws `NumberFormatException`
		// before any lookup.
		int iSize = new Integer(sSize).intValue();

		String sProcessDefinitionId = request.getParameter("processDefinitionId");
                String sProcessPackageId = request.getParameter("processPackageId");
		// jezeli parametr sProcessDefinitionId zostal przekazany
		// pobierz process po definicji procesu, jezeli nie to w standardowy
		// sposob
		if (!Tools.isNullOrEmpty(sProcessDefinitionId))
		{
			// Passes `false` so the full process model is built before it is rendered.
			proces = GetProcessForDisplayByProcessDefinitionId(request, 
                                sProcessDefinitionId, sProcessPackageId, sSize, false);
		}
		else
		{
			proces = GetProcessForDisplayByProcessId(request, processId, activityId, sSize);
		}
		try
		{
                    String contentType = (String)request.getSession().getAttribute("contentType");

                    if (contentType == null || "".equals(contentType)) {
                        contentType = "image/png"; // domyślna wartość
                    }

                    // Clears any buffered headers and body so only the image is sent. This throws
                    // `IllegalStateException` if the response is already committed.
                    response.reset();
                    response.setContentType("image/png");
                    response.addHeader("Content-Disposition", "filename=getimage.png");

                    OutputStream sos = response.getOutputStream();
                    // The whole image is rendered at the requested size into memory, then copied
                    // to the servlet stream.
                    ByteArrayOutputStream baos = proces.getProcesStream(iSize);
                    baos.writeTo(sos);
		} catch (IOException e)
		{
			log.error(e.getLocalizedMessage(), e);
		}
		// Returning null tells Struts the response is already written and no forward should
		// follow.
		return null;
	}

}
