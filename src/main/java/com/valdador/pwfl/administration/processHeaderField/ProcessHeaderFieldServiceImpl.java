/*
 * Lists the header field types and loads or replaces the header fields of one process definition,
 * in the class-level transaction. saveProcessHeaderFields first deletes whatever
 * getProcessHeaderFields finds for the definition, then saves each given field under that
 * definition id, so the stored set is replaced as a whole.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Arrays;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processHeaderFieldService")
@Transactional
public class ProcessHeaderFieldServiceImpl extends EditableServiceImpl<ProcessHeaderField, Long, ProcessHeaderFieldDao>
		implements ProcessHeaderFieldService {

	@Autowired
	@Override
	public void setDao(ProcessHeaderFieldDao dao) {
		this.dao = dao;
	}

	@Override
	public List<ProcessHeaderFieldType> getProcessHeaderFieldTypes() {
		// Every enum constant, in declaration order; Arrays.asList gives a fixed-size list.
		return Arrays.asList(ProcessHeaderFieldType.values());
	}

	@Override
	public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessHeaderField.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		dc.addOrder(Order.asc("position"));
		return findByCriteria(dc);
	}

	@Override
	public void saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId) {
		for (ProcessHeaderField old : getProcessHeaderFields(processDefId)) {
			delete(old);
		}
		// Positions are saved as given; nothing fills them in here, so a field built without a
		// position keeps 0.
		for (ProcessHeaderField field : processHeaderFields) {
			// Clearing the id detaches each field from any earlier row before it is saved under
			// this definition.
			field.setId(null);
			field.setProcessDefId(processDefId);
			save(field);
		}
	}
}
