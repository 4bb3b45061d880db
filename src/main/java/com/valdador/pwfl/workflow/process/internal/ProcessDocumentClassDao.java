package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

/** Storage of the document classes of process types. */
public interface ProcessDocumentClassDao extends EditableDao<ProcessDocumentClass, Long> {
}
