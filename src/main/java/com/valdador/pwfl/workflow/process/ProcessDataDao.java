package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/** Storage of process data entries. */
public interface ProcessDataDao extends EditableDao<ProcessData, Long> {
}
