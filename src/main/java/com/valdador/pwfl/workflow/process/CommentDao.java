package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/** Storage of process comments. */
public interface CommentDao extends EditableDao<Comment, Long> {
}
