/*
 * Spring repository for Comment entities with Long ids; all storage behaviour comes from
 * HibernateEditableDao, and this class only binds the types.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;

import org.springframework.stereotype.Repository;

@Repository
public class CommentDaoImpl extends HibernateEditableDao<Comment, Long> implements CommentDao {
}
