/*
 * Stores and loads the ordered field lists of a process definition, either for the whole process
 * or for one activity, through the inherited editable service and its injected DAO.
 * getProcessFields selects rows by definition id and by activity id or a null activity id, ordered
 * by position. saveProcessFields reuses that query to delete the current list, then saves the new
 * one, all in the class-level transaction.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processFieldService")
@Transactional
public class ProcessFieldServiceImpl extends EditableServiceImpl<ProcessField, Long, ProcessFieldDao> implements ProcessFieldService {

	@Autowired
	@Override
	public void setDao(ProcessFieldDao dao) {
		this.dao = dao;
	}

	@Override
	public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessField.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		// A blank activity id (null, empty or whitespace) selects the process-level fields, which
		// are stored with a null activity id, so "" and null behave alike.
		if (StringUtils.isBlank(activityDefId)) {
			dc.add(Restrictions.isNull("activityDefId"));
		} else {
			dc.add(Restrictions.eq("activityDefId", activityDefId));
		}
		dc.addOrder(Order.asc("position"));
		return findByCriteria(dc);
	}

	@Override
	public void saveProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId) {
		for (ProcessField old : getProcessFields(processDefId, activityDefId)) {
			delete(old);
		}
		// A field that arrives with a position keeps it; one without gets its index in the list,
		// e.g. the third field without a position gets 2, because the counter advances for every
		// field.
		int position = 0;
		for (ProcessField field : processFields) {
			// Clearing the id detaches each incoming field from any earlier row, matching the
			// delete-then-save replacement.
			field.setId(null);
			field.setProcessDefId(processDefId);
			field.setActivityDefId(StringUtils.isBlank(activityDefId) ? null : activityDefId);
			if (field.getPosition() == null) {
				field.setPosition(position);
			}
			position++;
			save(field);
		}
	}
}
