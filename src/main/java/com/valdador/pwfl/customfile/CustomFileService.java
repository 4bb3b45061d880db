package com.valdador.pwfl.customfile;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Files of scheduled-task parameters (CustomFile): their records and their content in the home
 * directory.
 */
@Service
@Transactional
public class CustomFileService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/** The file of the id; null when there is none. */
	public CustomFile getFile(Long id) {
		return id == null ? null : getSession().get(CustomFile.class, id);
	}

	/** Records a new, empty file of the name and gives its id. */
	public Long createNewFile(String fileName) {
		CustomFile file = new CustomFile();
		file.setFileName(fileName);
		return (Long) getSession().save(file);
	}

	public void changeFileName(Long id, String fileName) {
		CustomFile file = getFile(id);
		if (file != null) {
			file.setFileName(fileName);
		}
	}

	/** Deletes the record and the content. */
	public void deleteFile(Long id) {
		CustomFile file = getFile(id);
		if (file != null) {
			File content = file.getFile();
			getSession().delete(file);
			content.delete();
		}
	}
}
