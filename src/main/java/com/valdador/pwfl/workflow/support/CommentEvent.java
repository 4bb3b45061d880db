package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.workflow.process.Comment;

/**
 * A hook (Spring bean) called when a comment is added: it may veto the save, and is told after.
 */
public interface CommentEvent {

	/** @return false to keep the comment from being saved */
	boolean checkComment(Comment comment);

	void afterCommentAdded(Comment comment);
}
