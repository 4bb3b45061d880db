package com.talrarex.util.virtualtables;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import org.hibernate.Session;

/**
 * Deletes records (rows) of virtual tables.
 */
public class VRecord {

	/**
	 * Deletes the records with the given row numbers from a table.
	 *
	 * @return the number of records deleted
	 */
	public static int delete(String tableId, String[] ids) {
		if (ids == null) {
			return 0;
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			int deleted = 0;
			for (String id : ids) {
				int rowNo;
				try {
					rowNo = Integer.parseInt(id.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				int cells = session.createQuery("delete from " + Value.class.getName() + " where tableId = :tableId and rowNo = :rowNo")
						.setParameter("tableId", tableId).setParameter("rowNo", rowNo).executeUpdate();
				if (cells > 0) {
					deleted++;
				}
			}
			return deleted;
		});
	}

	static void deleteAll(Session session, String tableId) {
		session.createQuery("delete from " + Value.class.getName() + " where tableId = :tableId")
				.setParameter("tableId", tableId).executeUpdate();
	}
}
