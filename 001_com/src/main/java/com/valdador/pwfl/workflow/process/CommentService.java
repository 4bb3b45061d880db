package com.valdador.pwfl.workflow.process;

import java.util.List;

/** Comments written in the tasks of processes. */
public interface CommentService {

	/** Comments of the process and of all its subprocesses. */
	List<Comment> getCommentsForProcess(String processId);

	List<Comment> getCommentsForActivity(String activityId);

	/** Validates and saves the comment; a registered CommentEvent may veto it (then null). */
	Long createComment(Comment comment);

	Long createComment(Comment comment, boolean fireEvent);

	void deleteById(Long commentId);
}
