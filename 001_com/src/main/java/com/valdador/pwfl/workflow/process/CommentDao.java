package com.valdador.pwfl.workflow.process;

import java.util.List;

/** Storage of process comments. */
public interface CommentDao {

	Long save(Comment comment);

	void delete(Comment comment);

	Comment get(Long id);

	List<Comment> getAll();
}
