/*
 * Suspends one workflow activity of a process instance for a logged-in user who holds the FULL
 * right at the "system" level. The activity is found by the ProcessId and ActivityId parameters,
 * and its process and activity names are translated through the XPDL messages for the status text.
 * Success and error text go into the session attributes "processaction" and "message", while
 * "auditSuccess" goes on the request. The request is then handed to AdvanceProcessSearchAction so
 * the search results are shown again.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class SuspendActivityAction extends Action{

 public static Logger log = Logger.getLogger( SuspendActivityAction.class );

  public ActionForward execute(ActionMapping mapping,
          ActionForm form,
          HttpServletRequest request,
          HttpServletResponse response)
          {

    log.info( "******************************SuspendActivityAction********************" );

    HttpSession session = request.getSession(false);
    I18N oMessage = new I18N(request);
    // Both names start empty so the error message built in the catch block still has a value when
    // the failure happens before they are looked up.
    String sProcessName = "";
    String sActivityName = "";
    try{
      // getSession(false) creates no session, so a visitor without a session or without a stored
      // user name goes to the welcome page and nothing else runs, not even the search at the end.
      if (session == null || session.getAttribute("username") == null) {

        return mapping.findForward("welcome");
      }
      String sUserName = (String)session.getAttribute("username");

      // Only FULL at the "system" level lets the suspension go ahead; any other level, PARTIAL
      // included, takes the no-permission branch.
      int rights = Authorization.checkRight("system" //document,activity,system
        , sUserName,false,false);
      if( rights == Authorization.FULL )
      {
        //sprawdz czy zadanie jest uruchomione - czy jest co usunac
        String processId = request.getParameter( "ProcessId" );
        String activityId = request.getParameter( "ActivityId" );
        WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
        sProcessName = wfActivity.container().name();
        I18Nxpdl xpdl = new I18Nxpdl(request);
        String procDefId = SharkFunctions.getProcessDefId(processId);
        String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
        String sRealProcessName = Tools.getProcessName(xpdl, sProcessName, procDefId);
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
        // The activity name shown to the user is the translation keyed by package, process
        // definition and activity definition, so all three ids must resolve before the message can
        // be built.
        sActivityName = xpdl.getString(XpdlKey.forPackage(packageId)
                .forProcess(procDefId).forActivity(activityDefId).getKey());
        log.info("Suspending activity:"+sActivityName+" in process:" + sRealProcessName);
        // Workflow states are dotted names in an open or closed family, so any open state passes
        // here; a closed activity only gets a log line and no session message is set.
        if (wfActivity.state().startsWith("open"))
        {
          log.info( "Suspending activity." );
          wfActivity.suspend();

          session.setAttribute("processaction", "success");
          session.setAttribute("message", oMessage.getString("Zadanie")+" "+sActivityName+" "+
                  oMessage.getString("z_procesu")+" "+sRealProcessName+" "+
                  oMessage.getString("zostalo_zawieszone"));
          // The index is updated only after suspend() returns, so a failing suspension leaves the
          // index unchanged.
          ActivityIndexingWrapper.get().indexSync(processId, activityId, true);
          request.setAttribute("auditSuccess", true);
        }
        else
        {
          log.info("Nie mo\u017cna zawiesic zadania kt\u00f3ry nie jest uruchommione lub si\u0119 zako\u0144czy\u0142o.");
        }
      }
      else
      {
        session.setAttribute("processaction", "error");
        session.setAttribute("message", oMessage.getString("Blad_zawieszania_zadania")+" "+sActivityName+". "+
                oMessage.getString("Przyczyna")+": no permission");
      }
    }
    catch( Exception e )
    {
      log.warn("Exception:"+e.getLocalizedMessage());
      session.setAttribute("processaction", "error");
      session.setAttribute("message", oMessage.getString("Blad_zawieszania_zadania")+" "+
              sActivityName+". "+oMessage.getString("Przyczyna")+
              ": "+e.getLocalizedMessage());
    }


    AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();

    // The response is whatever AdvanceProcessSearchAction returns, after success, refusal and
    // error alike.
    return advanceProcessSearchAction.execute(mapping, form, request, response);
  }

}
