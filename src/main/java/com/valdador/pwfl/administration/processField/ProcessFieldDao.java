package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.EditableDao;

/** Storage of process fields. */
public interface ProcessFieldDao extends EditableDao<ProcessField, Long> {
}
