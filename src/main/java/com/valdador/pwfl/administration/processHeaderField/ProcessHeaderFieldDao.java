package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableDao;

/** Storage of process header fields. */
public interface ProcessHeaderFieldDao extends EditableDao<ProcessHeaderField, Long> {
}
