/*
 * Deletes every workflow process that matches the criteria in the process search form, then
 * forwards to "DeleteSuccess". A request without a session or a "username" attribute is sent to
 * "welcome" before anything is read or deleted. Because bDirectDBQuerry is set to true, the search
 * runs through SearchProcessVariable.SearchProcessesByQuerry, and all matched process keys go to
 * the process service in one deleteProcesses call. The other branch builds a Shark iterator
 * expression from the same fields, walks the process managers, and deletes each matched process
 * one by one.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcSearchBeanForm;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfservice.WfProcessMgrIterator;
import org.enhydra.shark.api.common.ProcessIteratorExpressionBuilder;

/**
 * Akcja usuwa wybrane procesy.
 */
public class DeleteSearchProcessAction extends Action 
{
    public static Logger log = Logger.getLogger( DeleteSearchProcessAction.class );
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
{
    ProcSearchBeanForm procSearchBeanForm=(ProcSearchBeanForm)form;
    log.info( "******************************DeleteSearchProcessAction********************" );
//-------------------------SPRAWDZANIE DOSTêPU--------------------------------------
	HttpSession session=request.getSession(false);
	// getSession(false) does not create a session, so an anonymous request gets null here and is
	// redirected without deleting anything.
	if(session == null || session.getAttribute("username")==null)
		return mapping.findForward("welcome");
//----------------------------------------------------------------------------------------
	boolean bDirectDBQuerry=true;
    ArrayList arList=null;
        log.info("Dane z formularza\n");
        log.info(procSearchBeanForm.getProcName());
        log.info(procSearchBeanForm.getProcDescr());
        log.info(procSearchBeanForm.getProcInitiator());
        log.info(procSearchBeanForm.getProcStatus());
        log.info(procSearchBeanForm.getProcStart());
        log.info(procSearchBeanForm.getProcFinish());
        log.info(procSearchBeanForm.getProcStart2());
        log.info(procSearchBeanForm.getProcFinish2());
    if(bDirectDBQuerry)
    {
        // All search fields from the form are passed through. The trailing literal arguments are
        // passed as they stand, and each element of the result is read as a SearchProcessVariable
        // below.
        arList = SearchProcessVariable.SearchProcessesByQuerry(
                request,
                procSearchBeanForm.getProcType(),
                procSearchBeanForm.getProcName(),
                procSearchBeanForm.getProcDescr(),
                procSearchBeanForm.getProcInitiator(),
                procSearchBeanForm.getProcStatus(),
                procSearchBeanForm.getProcStart(),
                procSearchBeanForm.getProcFinish(),
                procSearchBeanForm.getProcStart2(),
                procSearchBeanForm.getProcFinish2(),
                -1,
                -1,
                0,
                "" );
        // Keys are gathered first so the deletion happens in a single service call. When nothing
        // matched, the empty list is still passed to deleteProcesses.
        List<String> pIds = new ArrayList<>();
        for(int i=0;i<arList.size();i++)
        {
            SearchProcessVariable searchProcessVar= (SearchProcessVariable)arList.get(i);
            String sProcessKey=searchProcessVar.getProcessKey();
            log.info("Deleting process:"+sProcessKey);
            pIds.add( sProcessKey );
        }
        ServiceFactory.getProcessService().deleteProcesses( pIds );
    }
    else
    {
	// Loads every process manager. The loop below indexes into this array.
	WfProcessMgrIterator im = SharkUtils.getExecutionAdministration().get_iterator_processmgr();
	WfProcessMgr[] mgr = im.get_next_n_sequence(0);

	ProcessIteratorExpressionBuilder peb = Shark.getInstance().getExpressionBuilderManager().
		getProcessIteratorExpressionBuilder();
        log.info("Dane z formularza\n");
        log.info(procSearchBeanForm.getProcName());
        log.info(procSearchBeanForm.getProcDescr());
        log.info(procSearchBeanForm.getProcInitiator());
        log.info(procSearchBeanForm.getProcStatus());
    // bCanAnd records that an earlier criterion was added, so and() goes only between criteria.
    // bEmpty stays true when every field is empty, and then no filter is applied.
    boolean bCanAnd = false;
    boolean bEmpty = true;
    if(procSearchBeanForm.getProcName().compareTo("")!=0)
    {
        String sProcName=procSearchBeanForm.getProcName();
        log.info("nie null1");
        bCanAnd=true;
        bEmpty=false;
        
        // A '*' in the name switches to a raw SQL LIKE expression with '*' turned into '%'. For
        // example, "inv*" becomes Name LIKE 'inv%'. Without a '*', an exact-equality test is used.
        if(sProcName.indexOf("*")!=-1)
        {
            sProcName=sProcName.replace('*','%');
            String sQ="/*sql Name LIKE '"+sProcName+"' sql*/";
            peb.addExpression(sQ);
        }
        else
          peb = peb.addNameEquals(procSearchBeanForm.getProcName());
    }

   if(procSearchBeanForm.getProcDescr().compareTo("")!=0)
    {
        String sProcDescr=procSearchBeanForm.getProcDescr();
        log.info("nie null2");
        bEmpty=false;

        // With both name and description filled, the expression becomes name test, and(),
        // description test. With only the description filled, no and() is added.
        if(bCanAnd) peb = peb.and();
        bCanAnd=true;
        
        if(sProcDescr.indexOf("*")!=-1)
        {
            sProcDescr=sProcDescr.replace('*','%');
            String sQ="/*sql Description LIKE '"+sProcDescr+"' sql*/";
            peb.addExpression(sQ);
        }
        else
          peb = peb.addDescriptionEquals(procSearchBeanForm.getProcDescr());
    }

   if(procSearchBeanForm.getProcInitiator().compareTo("")!=0)
    {
        String sProcUser=procSearchBeanForm.getProcInitiator();
        bEmpty=false;
        log.info("nie null3");

        if(bCanAnd) peb = peb.and();
        bCanAnd=true;

        if(sProcUser.indexOf("*")!=-1)
        {
            sProcUser=sProcUser.replace('*','%');
            String sQ="/*sql ResourceRequesterId LIKE '"+sProcUser+"' sql*/";
            peb.addExpression(sQ);
        }
        else
          peb = peb.addRequesterIdEquals(procSearchBeanForm.getProcInitiator());
    }

  if(procSearchBeanForm.getProcStatus().compareTo("")!=0)
    {
        String sProcStatus=procSearchBeanForm.getProcStatus();
        log.info("nie null4");
        bEmpty=false;

        if(bCanAnd) peb = peb.and();
        bCanAnd=true;

        // A '*' in the status is stripped, and the remainder is matched with starts-with instead
        // of equality.
        if(sProcStatus.indexOf("*")!=-1)
        {
            sProcStatus=sProcStatus.replaceAll("*","");
            peb.addStateStartsWith(sProcStatus);
          }
        else
          peb = peb.addStateEquals(procSearchBeanForm.getProcStatus());
    }
	int mStr=0;

   // With no criteria, the loop covers every manager unfiltered. With any criterion, it runs once,
   // over mgr[0] only.
   if(bEmpty)
     mStr=mgr.length;
    else
      mStr=1;


	for (int m = 0; m < mStr; m++)
  {
		WfProcessIterator wpi = mgr[m].get_iterator_process();
		if(bEmpty==false)
                {
                  // The query expression is set only when at least one criterion was given. An
                  // empty search lists all processes of the manager.
                  wpi.set_query_expression
			(peb.toExpression());
                log.info(peb.toSQL());
                log.info(peb.toScript());
                }
              else
               log.info("empty");
		WfProcess[] processes = wpi.get_next_n_sequence(0);

      for (int p = 0; p < processes.length; p++)
	{
        log.info("Deleting process:"+processes[p].key());
		// Only abort() depends on the state. The locale and closed-process deletions run for every
		// process, and an open process is aborted first so it is no longer open when
		// deleteClosedProcess is called.
		if (processes[p].state().startsWith("open"))
                 processes[p].abort();
                 ProcessLocale.deleteProcessLocale(processes[p].key());
                 SharkUtils.getExecutionAdministration().deleteClosedProcess(processes[p].key());
	}
  }
    }
	return mapping.findForward("DeleteSuccess");
}

}
