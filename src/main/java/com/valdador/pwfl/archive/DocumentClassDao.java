/*
 * Hibernate DAO for document classes that also runs the native DDL for each class's index table
 * and for its per-index columns.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Collection;

import org.springframework.stereotype.Repository;

/**
 * Document classes, and the index table pm_idx000<id> that each class has for its documents.
 */
@Repository
public class DocumentClassDao extends HibernateEditableDao<DocumentClass, Long> {

	/**
	 * Example: class 42 gives the table pm_idx00042.
	 */
	public static String getIndexTableName(Long docClassId) {
		return "pm_idx000" + docClassId;
	}

	/** Creates the index table of the class with a column for each of the given indexes. */
	public void createDocClassTable(Long docClassId, Collection<DocumentClassIndex> indexes) {
		// The fixed columns are the row id, the file id and expiretion_date; each index adds a
		// column named by getColumnName with the SQL type of its IndexType, so the indexes need
		// saved ids.
		StringBuilder sql = new StringBuilder("create table " + getIndexTableName(docClassId)
				+ " (id bigserial primary key, fileid bigint, expiretion_date timestamp");
		for (DocumentClassIndex index : indexes) {
			sql.append(", ").append(index.getColumnName()).append(" ").append(index.getType().getColumnType());
		}
		sql.append(")");
		// Flushes pending entity changes so they reach the database before the DDL runs; the other
		// methods do the same.
		getSession().flush();
		getSession().createNativeQuery(sql.toString()).executeUpdate();
		// The index on fileid serves lookups and joins of documents by their file.
		getSession().createNativeQuery("create index " + getIndexTableName(docClassId) + "_fileid on "
				+ getIndexTableName(docClassId) + " (fileid)").executeUpdate();
	}

	public void addIndexColumn(Long docClassId, DocumentClassIndex index) {
		getSession().flush();
		getSession().createNativeQuery("alter table " + getIndexTableName(docClassId) + " add column "
				+ index.getColumnName() + " " + index.getType().getColumnType()).executeUpdate();
	}

	public void dropIndexColumn(Long docClassId, DocumentClassIndex index) {
		getSession().flush();
		getSession().createNativeQuery("alter table " + getIndexTableName(docClassId) + " drop column if exists "
				+ index.getColumnName()).executeUpdate();
	}

	public void deleteDocClassTable(Long docClassId) {
		getSession().flush();
		getSession().createNativeQuery("drop table if exists " + getIndexTableName(docClassId)).executeUpdate();
	}
}
