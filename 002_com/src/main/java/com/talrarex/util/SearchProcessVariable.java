package com.talrarex.util;

import com.valdador.pwfl.language.LanguageUtils;

import java.util.ArrayList;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.xpdl.elements.RedefinableHeader;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * One hit of the classic process search (a process, or a task of it) and the helpers of that search.
 */
public class SearchProcessVariable {

	private String processKey;
	private String activityKey;
	private long fileId;
	private boolean bCanUserExecute;
	private String processName;
	private String processDescription;
	private String processInitiator;
	private String processStartTime;
	private String processFinishTime;

	/**
	 * The process definitions of the newest version of every loaded package, sorted by name.
	 */
	public static ArrayList<ProcesType> SearchProcessesTypes(HttpServletRequest request) {
		XpdlPackageManager packageManager = XpdlPackageManager.getInstance();
		ArrayList<ProcesType> types = new ArrayList<>();
		for (WorkflowProcess process : packageManager.getAllWorkflowProcesses()) {
			ProcesType type = new ProcesType(LanguageUtils.getProcessName(process.getName(), process.getId()),
					process.getId());
			type.setSPackageId(packageManager.getPackageIdByProcessDefinitionId(process.getId()));
			type.setSDescription(process.getName());
			type.setSAccessLevel(process.getAccessLevel());
			RedefinableHeader header = process.getRedefinableHeader();
			if (header != null) {
				type.setSAuthor(header.getAuthor());
				type.setSVersion(header.getVersion());
			}
			types.add(type);
		}
		types.sort(Comparator.comparing(ProcesType::getSProcTypeName,
				Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		return types;
	}

	/**
	 * A duration in milliseconds as "[d days ]hh:mm:ss".
	 */
	public static String convertTimeToString(long time) {
		long seconds = Math.max(time, 0) / 1000;
		long days = seconds / 86400;
		seconds %= 86400;
		String clock = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		return days > 0 ? days + "d " + clock : clock;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getActivityKey() {
		return activityKey;
	}

	public void setActivityKey(String activityKey) {
		this.activityKey = activityKey;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public boolean isBCanUserExecute() {
		return bCanUserExecute;
	}

	public void setBCanUserExecute(boolean bCanUserExecute) {
		this.bCanUserExecute = bCanUserExecute;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessDescription() {
		return processDescription;
	}

	public void setProcessDescription(String processDescription) {
		this.processDescription = processDescription;
	}

	public String getProcessInitiator() {
		return processInitiator;
	}

	public void setProcessInitiator(String processInitiator) {
		this.processInitiator = processInitiator;
	}

	public String getProcessStartTime() {
		return processStartTime;
	}

	public void setProcessStartTime(String processStartTime) {
		this.processStartTime = processStartTime;
	}

	public String getProcessFinishTime() {
		return processFinishTime;
	}

	public void setProcessFinishTime(String processFinishTime) {
		this.processFinishTime = processFinishTime;
	}
}
