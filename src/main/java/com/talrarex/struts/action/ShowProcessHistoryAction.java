/*
 * Prepares the data for a process history page. It sends requests with no session, or with no
 * logged-in user, to "welcome". When the sort flag is set and a history array is already in the
 * session, it reuses that array. Otherwise it resolves the process id, loads the history and, in a
 * read-only Shark transaction, reads the process display name and builds the page menu. After an
 * access check, it stores the history and name in the session and fills the request attributes
 * read by the "showProcessHistory" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.plugin.framework.web.support.Section;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;

public class ShowProcessHistoryAction extends Action
{

	public static Logger	log				= Logger.getLogger(ShowProcessHistoryAction.class);

	/**
	 * These beans are looked up once, when the class is initialized, so the Spring context must be
	 * ready before this action is first loaded.
	 */
	private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);
	private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
	private static CheckProcessAccess checkProcess = SpringContext.getBean(CheckProcessAccess.class);

	/**
	 * This is the last-resort process id, used only when neither the request nor the form supplied
	 * a non-empty one.
	 */
	public String			m_sProcessId	= null;

	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form, 
			final HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		log.info("******************************ShowProcessHistoryAction********************");

		ProcessHistoryForm processHistoryForm = (ProcessHistoryForm)form;

		// Passing false means no session is created here. A request with no session skips both
		// checks and reaches the final "welcome" forward.
		HttpSession session = request.getSession(false);
		request.setAttribute("activeTab", "WorkflowViews.do");
		if(session != null)
			if(session.getAttribute("username") == null)
				return mapping.findForward("welcome");

		if(session != null)
		{
			String refresh = "";

			refresh = request.getParameter("srt");
			if (refresh == null)
				refresh = "0";

			log.info("Sort:"+refresh);
			// When "srt" is "1" in any case, a history array already in the session is reused and
			// nothing is reloaded. If the array is missing, execution falls through to a full
			// load.
			if (refresh.compareToIgnoreCase("1") == 0)
			{
				HistoryVariable viewList[] = (HistoryVariable[])session.getAttribute("activitiesHistory");
				if(viewList != null)
				{
					log.info("activitiesHistory not null:"+viewList);
					return mapping.findForward("showProcessHistory");
				}
				else
					log.info("viewList null:"+viewList);
			}

			String procId = request.getParameter("ProcessId");
			String tasks = request.getParameter("tasks");

			// The form only fills values the request left null. For example, ProcessId=abc in the
			// URL wins over xyz in the form, while an empty ProcessId parameter stays empty.
			if(processHistoryForm != null)
			{
				if(tasks == null)
					tasks = processHistoryForm.getTasks();

				if(procId == null)
					procId = processHistoryForm.getProcessId();
			}

			// isEmpty treats null and "" alike, so an empty id from the request or form still
			// falls back to m_sProcessId.
			if(StringUtils.isEmpty(procId) && StringUtils.isNotEmpty(m_sProcessId))
			{
				log.info("Pobieram zewnętrzne id procesu:"+m_sProcessId);
				procId = m_sProcessId;
			}

			log.info(" procId: "+procId);
			HistoryVariable activitiesHistory[] = HistoryVariable.getProcessHistory(procId);

			String processName = null;
			// The id is copied into a final local because the anonymous callback below captures
			// it.
			final String processId = procId;
			SharkTransactionTemplate tx = new SharkTransactionTemplate();
			tx.setReadOnly(true);
			// Besides returning the localized process name, the callback also sets the "menu"
			// request attribute, so both come from the same transaction.
			processName = tx.execute(new SharkTransactionCallback<String>() 
			{

				@Override
				public String doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception 
				{
					ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(transaction);
					WfProcess proc = ea.getProcess(transaction, processId);
					request.setAttribute("menu", generateMenu(proc, transaction));
					return LanguageUtils.getProcessName(proc.name(transaction), SharkFunctions.getProcessDefId(transaction, processId));
				}
			});

			Locale locale = LocaleContextHolder.getLocale();
			// A tasks value of "true" in any case selects the "Zadan" message; anything else,
			// including null, selects "Uzytkownikow".
			if(tasks != null && tasks.compareToIgnoreCase("TRUE")==0)
				request.setAttribute("viewtasks", MessageHelper.getMessage("Zadan", locale));
			else
				request.setAttribute("viewtasks", MessageHelper.getMessage("Uzytkownikow", locale));


			int uriLenght = request.getRequestURI().length();
			int urlLenght = request.getRequestURL().length();

			String contextPath = request.getRequestURL().toString().substring(0,urlLenght-uriLenght)+request.getContextPath();
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			String processDefId = adminMisc.getProcessDefinitionId(procId);

			String userName = (String)session.getAttribute("username");
			// The history and name are already loaded at this point, but they are stored in the
			// session only if the user passes this check. On failure the check sets its own error
			// message.
			if (!checkProcess.validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(request, userName, procId))
			{
				return mapping.findForward("showErrorMessage");
			}

			// Keeping the array in the session is what lets a later request with srt=1 skip the
			// reload.
			session.setAttribute("activitiesHistory", activitiesHistory);
			session.setAttribute("procName", processName);

			request.setAttribute("contextPath", contextPath);
			request.setAttribute("contextPath1",contextPath);
			request.setAttribute("processDefId", processDefId);
			request.setAttribute("processId", procId);
			request.setAttribute("tasks", tasks);

			request.setAttribute("simulationAvailable", BPMNController.isProcessSimulationAvailable());
			request.setAttribute("actionName","SimulateProcess");
			request.setAttribute("auditSuccess", true);
			request.setAttribute("showGantt", SystemProperties.getBoolean(DefinedSystemParameter.GANTTCHART_ENABLED));

			return mapping.findForward("showProcessHistory");
		}
		else
			return mapping.findForward("welcome");
	}

	/**
	 * Builds the menu for one process: collects its key, definition id, display name and state,
	 * registers them as a section, and returns the items of the menu registered under the section
	 * key whose conditions hold for that section.
	 */
	private List<MenuItem> generateMenu(WfProcess proc, SharkTransaction transaction) throws BaseException 
	{

		String id = proc.key(transaction);
		String type = SharkFunctions.getProcessDefId(transaction, id);
		String name = LanguageUtils.getProcessName(proc.name(transaction), type);
		String state = proc.state(transaction);

		ProcessHistoryActionSection section = new ProcessHistoryActionSection(id, type, name, state);
		// The section is saved before the conditions are applied, so anything reading the section
		// holder during evaluation sees this process.
		sectionHolder.save(section);
		return webFragmentsManager.getMenu(ProcessHistoryActionSection.KEY).applyConditions(section).getItems();
	}

	/**
	 * Carries one process's id, definition id, display name and parsed state, which menu
	 * conditions read through the getters.
	 */
	public static class ProcessHistoryActionSection extends Section 
	{

		public static final String KEY = "system.process.history.menu";
		private String processId;
		private String processType;
		private String processName;
		private ProcessState processState;

		public ProcessHistoryActionSection(String id, String type, String name, String state) 
		{
			super(KEY);
			this.processId = id;
			this.processType = type;
			this.processName = name;
			// The raw state string from the engine is converted to a ProcessState once, here.
			this.processState = ProcessState.getState(state);
		}

		/**
		 * @return the processId
		 */
		public String getProcessId() 
		{
			return processId;
		}

		/**
		 * @return the processName
		 */
		public String getProcessName() 
		{
			return processName;
		}

		/**
		 * @return the processType
		 */
		public String getProcessType() 
		{
			return processType;
		}

		/**
		 * @return the processState
		 */
		public ProcessState getProcessState() 
		{
			return processState;
		}

	}

}
