package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;

/** Reading the engine's processes. */
public interface ProcessDao extends EditableDao<ProcessEntity, Long> {
}
