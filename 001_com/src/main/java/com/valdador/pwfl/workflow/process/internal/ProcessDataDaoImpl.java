package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessDataDaoImpl implements ProcessDataDao {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public Long save(ProcessData data) {
		return (Long) sessionFactory.getCurrentSession().save(data);
	}

	@Override
	public void update(ProcessData data) {
		sessionFactory.getCurrentSession().update(data);
	}

	@Override
	public void delete(ProcessData data) {
		sessionFactory.getCurrentSession().delete(data);
	}

	@Override
	public ProcessData get(Long id) {
		return sessionFactory.getCurrentSession().get(ProcessData.class, id);
	}

	@Override
	public List<ProcessData> getAll() {
		return sessionFactory.getCurrentSession().createQuery("from ProcessData", ProcessData.class).list();
	}
}
