/*
 * Stores and reads single text values keyed by process type name, task type name and field name,
 * using Hibernate criteria through a ProcessDataDao. A blank task type name selects the
 * process-level rows whose task type is empty or null. Reads use the first matching row.
 * saveProcessData inserts a new row when none matches, and otherwise updates the value of the
 * first match.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

//@formatter:off
@Service("processDataService")
public class ProcessDataServiceImpl extends EditableServiceImpl<ProcessData, Long, ProcessDataDao>
		implements ProcessDataService {

	@Autowired
	public void setDao(ProcessDataDao dao) {
		this.dao = dao;
	}

	@Transactional
	public String getProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		String value = "";
		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
		if (records.isEmpty()) {
			return value;
		}

		ProcessData processDataTable = records.get(0);
		value = processDataTable.getProcessFieldValue();

		return value;
	}

	@Transactional
	public Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		// Wraps the first matching row in an Optional, or returns an empty Optional when there is
		// none.
		return getProcessDataList(processTypeName, taskTypeName, processFieldName).stream().findFirst();
	}

	private List<ProcessData> getProcessDataList(String processTypeName, String taskTypeName,
			String processFieldName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		dc.add(Restrictions.eq("processTypeName", processTypeName));
		// For example, taskTypeName "  " is blank, so the query matches rows with taskTypeName ""
		// or NULL rather than rows equal to "  ".
		if (StringUtils.isNotBlank(taskTypeName)) {
			dc.add(Restrictions.eq("taskTypeName", taskTypeName));
		} else {
			Disjunction or = Restrictions.disjunction();
			or.add(Restrictions.eq("taskTypeName", ""));
			or.add(Restrictions.isNull("taskTypeName"));
			dc.add(or);
		}
		dc.add(Restrictions.eq("processFieldName", processFieldName));
		return findByCriteria(dc);
	}

	@Transactional
	public void saveProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue) {

		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);

		// The lookup uses the same key rules as the reads, so a value saved with a blank task type
		// is found by later blank-task reads; when several rows match, only the first is updated.
		if (records.size() == 0) { // insert

			ProcessData processDataTable = new ProcessData(processTypeName, taskTypeName, processFieldName,
					processFieldValue);
			save(processDataTable);
		} else { // update

			ProcessData processDataTable = records.get(0);
			processDataTable.setProcessFieldValue(processFieldValue);
			update(processDataTable);
		}

	}

}
