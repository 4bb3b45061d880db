package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

/** Storage of replacement rules. */
public interface ReplacementDao extends EditableDao<Replacement, Long> {
}
