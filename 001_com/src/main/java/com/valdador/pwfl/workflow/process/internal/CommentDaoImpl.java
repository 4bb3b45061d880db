package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CommentDaoImpl implements CommentDao {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public Long save(Comment comment) {
		return (Long) sessionFactory.getCurrentSession().save(comment);
	}

	@Override
	public void delete(Comment comment) {
		sessionFactory.getCurrentSession().delete(comment);
	}

	@Override
	public Comment get(Long id) {
		return sessionFactory.getCurrentSession().get(Comment.class, id);
	}

	@Override
	public List<Comment> getAll() {
		return sessionFactory.getCurrentSession().createQuery("from Comment", Comment.class).list();
	}
}
