package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;

/** Reading the engine's activities. */
public interface ActivityDao extends EditableDao<ActivityEntity, Long> {
}
