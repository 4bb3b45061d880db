/*
 * Transactional service that keeps document class metadata in step with the database objects and
 * folders that belong to it. Creating a class saves the entity and then builds its index table, a
 * sequence and its file folder. Adding, retyping or deleting an index changes the matching table
 * column, and deleting a class removes its actions, indexes, table and sequence. Classes and
 * indexes are ordered by 1-based orderId values, and user access is decided by RightTreeBuilder
 * rights checked through Authorization.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassService")
@Transactional
public class DocumentClassServiceImpl implements DocumentClassService {

	@Autowired
	private DocumentClassDao dao;

	@Autowired
	private DocumentClassIndexDao indexDao;

	@Autowired
	private DocumentClassActionDao actionDao;

	@Autowired
	private ArchiveStorageService storage;

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public DocumentClass get(Long id, String... joins) {
		return dao.get(id, joins);
	}

	@Override
	public List<DocumentClass> getAll() {
		// Classes are ordered by orderId, with id breaking ties.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
		dc.addOrder(Order.asc("orderId")).addOrder(Order.asc("id"));
		return dao.findByCriteria(dc);
	}

	@Override
	public DocumentClass getDocumentClass(String name, String... joins) {
		return dao.getByField("name", name, joins);
	}

	@Override
	public List<DocumentClass> getDocumentClassesForUser(String userName) {
		return filterByRight(userName, "read");
	}

	@Override
	public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source) {
		// ALL maps to the add kind, PROCESS to process, and any other source, null included, to
		// archive.
		return filterByRight(userName, source == DocumentUploadSource.ALL ? "add" : source == DocumentUploadSource.PROCESS ? "process" : "archive");
	}

	@Override
	public List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight) {
		return filterByRight(userName, withAddingRight ? "add" : "read");
	}

	/**
	 * kind is archive, process or add, which check the release right for that place (add accepts
	 * either place); any other kind checks the read right. Every class is checked one by one.
	 */
	private List<DocumentClass> filterByRight(String userName, String kind) {
		List<DocumentClass> result = new ArrayList<>();
		for (DocumentClass dc : getAll()) {
			boolean allowed;
			switch (kind) {
				case "archive":
					allowed = Authorization.hasFullOrPartialRight(release(dc).archive().build(), userName);
					break;
				case "process":
					allowed = Authorization.hasFullOrPartialRight(release(dc).process().build(), userName);
					break;
				case "add":
					allowed = Authorization.hasFullOrPartialRight(release(dc).archive().build(), userName) || Authorization.hasFullOrPartialRight(release(dc).process().build(), userName);
					break;
				default:
					allowed = Authorization.hasFullOrPartialRight(RightTreeBuilder.builder().system().archive().docClasses().custom(dc.getId()).read().build(), userName);
			}
			if (allowed) {
				result.add(dc);
			}
		}
		return result;
	}

	private static RightTreeBuilder release(DocumentClass dc) {
		return RightTreeBuilder.builder().system().archive().docClasses().custom(dc.getId()).release();
	}

	@Override
	public Long createDocumentClass(DocumentClass dc) {
		validate(dc);
		if (dao.getByField("name", dc.getName()) != null) {
			throw new ServiceException("Klasa dokumentów o nazwie " + dc.getName() + " już istnieje");
		}
		DetachedCriteria max = DetachedCriteria.forClass(DocumentClass.class).setProjection(Projections.max("orderId"));
		Long maxOrder = dao.findOne(max);
		// The new class goes last: with orders 1 to 4 taken it gets 5, and the first class ever
		// gets 1.
		dc.setOrderId(maxOrder == null ? 1L : maxOrder + 1);
		Long id = dao.save(dc);
		// The id is needed for the index path, the table name and the sequence, so these steps
		// follow the save.
		dc.setIndexPath(fullTextIndexPath(id));
		dao.createDocClassTable(id, dc.getIndexes());
		// the per-class counter of full-text indexed files
		getSession().createNativeQuery("create sequence if not exists ssequencer_indexedfiles_" + id).executeUpdate();
		// Creates the class's storage folder along with any missing parent folders.
		new File(getFullPathForDocClass(id)).mkdirs();
		return id;
	}

	/** Folder of the class's full-text index, under the home directory. */
	private static String fullTextIndexPath(Long docClassId) {
		// The home directory comes from the plusworkflow.home property, else from user.home; with
		// /srv/pw and id 7 on Unix the path is /srv/pw/index/7/.
		String home = System.getProperty("plusworkflow.home", System.getProperty("user.home"));
		return home + File.separator + "index" + File.separator + docClassId + File.separator;
	}

	private void validate(DocumentClass dc) {
		if (dc.getName() == null || dc.getName().trim().isEmpty()) {
			throw new IllegalArgumentException("Klasa dokumentów musi posiadać nazwę");
		}
		if (dc.getDirectory() == null || dc.getDirectory().getId() == null) {
			throw new IllegalArgumentException("Klasa dokumentów musi posiadać katalog");
		}
		// The key length is checked only for encoded classes that name both an algorithm and a key
		// length; an unknown algorithm name makes valueOf throw IllegalArgumentException.
		if (dc.isEncoding() && dc.getCipherAlgorithm() != null && dc.getKeyLength() != null) {
			CipherAlgorithm algorithm = CipherAlgorithm.valueOf(dc.getCipherAlgorithm());
			if (!algorithm.getAllowedKeyLengths().contains(dc.getKeyLength())) {
				throw new IllegalArgumentException("Niedozwolona długość klucza " + dc.getKeyLength() + " dla algorytmu " + algorithm);
			}
		}
	}

	@Override
	public void updateDocumentClass(DocumentClass dc) {
		validate(dc);
		DocumentClass other = dao.getByField("name", dc.getName());
		// Another class with the same name is an error, while a class may keep its own name.
		if (other != null && !other.getId().equals(dc.getId())) {
			throw new ServiceException("Klasa dokumentów o nazwie " + dc.getName() + " już istnieje");
		}
		dao.merge(dc);
	}

	@Override
	public void deleteDocumentClass(Long id) {
		DocumentClass dc = dao.get(id);
		if (dc == null) {
			throw new ServiceException("Nie znaleziono klasy dokumentów o id: " + id);
		}
		// A class that still has files can't be deleted.
		if (!dc.getFiles().isEmpty()) {
			throw new ServiceException("Klasa dokumentów " + dc.getName() + " zawiera dokumenty");
		}
		// Iterates over copies, so deletes that change the class's collections can't disturb the
		// loop; actions and indexes go before the class, and the table and sequence go last.
		for (DocumentClassAction action : new ArrayList<>(dc.getActions())) {
			actionDao.delete(action);
		}
		for (DocumentClassIndex index : new ArrayList<>(dc.getIndexes())) {
			indexDao.delete(index);
		}
		dao.delete(dc);
		dao.deleteDocClassTable(id);
		getSession().createNativeQuery("drop sequence if exists ssequencer_indexedfiles_" + id).executeUpdate();
	}

	@Override
	public void moveUpDocumentClass(Long id) {
		List<DocumentClass> all = getAll();
		// Starts at 1 because the first class can't move up; an unknown id changes nothing.
		for (int i = 1; i < all.size(); i++) {
			if (all.get(i).getId().equals(id)) {
				swapOrder(all, i);
				return;
			}
		}
	}

	/** Gives element i the place of element i-1 (renumbering the list 1..n first). */
	private static void swapOrder(List<DocumentClass> all, int i) {
		// Renumbering first closes gaps and duplicates, so the swap works on positions: with three
		// classes and i = 2 they become 1, 3, 2. Only the loaded objects are changed; no explicit
		// save follows.
		for (int k = 0; k < all.size(); k++) {
			all.get(k).setOrderId(k + 1L);
		}
		all.get(i).setOrderId((long) i);
		all.get(i - 1).setOrderId(i + 1L);
	}

	@Override
	public Long addIndexToDocumentClass(Long docClassId, DocumentClassIndex index) {
		DocumentClass dc = dao.get(docClassId, "indexes");
		if (dc == null) {
			throw new ServiceException("Nie znaleziono klasy dokumentów o id: " + docClassId);
		}
		validateIndex(dc, index);
		// The new index goes after the highest orderId, with nulls ignored; the class's first
		// index gets 1.
		long maxOrder = dc.getIndexes().stream().map(DocumentClassIndex::getOrderId).filter(o -> o != null)
				.max(Comparator.naturalOrder()).orElse(0L);
		index.setOrderId(maxOrder + 1);
		index.setDocumentClass(dc);
		if (index.getPatterns() != null) {
			// Each pattern gets its owning index, since the link is stored on the pattern's side.
			index.getPatterns().forEach(pattern -> pattern.setIndex(index));
		}
		// Saving first gives the index its id, which names the column added afterwards.
		Long id = indexDao.save(index);
		dc.getIndexes().add(index);
		dao.addIndexColumn(docClassId, index);
		return id;
	}

	private void validateIndex(DocumentClass dc, DocumentClassIndex index) {
		if (index.getName() == null || index.getName().trim().isEmpty()) {
			throw new IllegalArgumentException("Indeks musi posiadać nazwę");
		}
		if (index.getType() == null) {
			// An index without a type defaults to STRING.
			index.setType(IndexType.STRING);
		}
		for (DocumentClassIndex other : dc.getIndexes()) {
			// Names are compared exactly within the class; a new index has no id, so any index
			// already using that name conflicts, while an edited index may keep its own name.
			if (other.getName().equals(index.getName()) && !other.getId().equals(index.getId())) {
				throw new ServiceException("Indeks o nazwie " + index.getName() + " już istnieje w klasie " + dc.getName());
			}
		}
	}

	@Override
	public DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index) {
		DocumentClassIndex stored = indexDao.get(index.getId());
		if (stored == null) {
			throw new ServiceException("Nie znaleziono indeksu o id: " + index.getId());
		}
		DocumentClass dc = dao.get(docClassId, "indexes");
		validateIndex(dc, index);
		// A type change is allowed only while no document has a value in the column; the column is
		// then dropped and added again with the new type.
		if (stored.getType() != index.getType()) {
			validateDocumentClassIndexCanBeEdited(stored);
			dao.dropIndexColumn(docClassId, stored);
			stored.setType(index.getType());
			dao.addIndexColumn(docClassId, stored);
		}
		stored.setName(index.getName());
		stored.setDescription(index.getDescription());
		stored.setValues(index.getValues());
		// Patterns are replaced as a whole: old ones leave the list and are removed as orphans,
		// and new ones lose their id so they are inserted.
		stored.getPatterns().clear();
		if (index.getPatterns() != null) {
			for (IndexPattern pattern : index.getPatterns()) {
				pattern.setId(null);
				pattern.setIndex(stored);
				stored.getPatterns().add(pattern);
			}
		}
		// orderId and the owning class are kept from the stored index, not taken from the
		// argument.
		indexDao.update(stored);
		return stored;
	}

	@Override
	public void deleteDocumentClassIndex(Long indexId) {
		DocumentClassIndex index = indexDao.get(indexId, "documentClass");
		if (index == null) {
			throw new ServiceException("Nie znaleziono indeksu o id: " + indexId);
		}
		Long docClassId = index.getDocumentClass().getId();
		// The index leaves its class's collection before deletion, and its column is dropped
		// afterwards using the id it still holds.
		index.getDocumentClass().getIndexes().remove(index);
		indexDao.delete(index);
		dao.dropIndexColumn(docClassId, index);
	}

	@Override
	public void moveUpDocumentClassIndex(Long indexId) {
		DocumentClassIndex index = indexDao.get(indexId, "documentClass");
		if (index == null) {
			return;
		}
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		dc.add(Restrictions.eq("documentClass.id", index.getDocumentClass().getId()));
		dc.addOrder(Order.asc("orderId")).addOrder(Order.asc("id"));
		List<DocumentClassIndex> all = indexDao.findByCriteria(dc);
		// Renumbers the class's indexes 1..n and then swaps the index with its predecessor; at
		// position 0, or when the index isn't in the list, only the renumbering applies.
		for (int i = 0; i < all.size(); i++) {
			all.get(i).setOrderId(i + 1L);
		}
		int pos = all.indexOf(index);
		if (pos > 0) {
			all.get(pos).setOrderId((long) pos);
			all.get(pos - 1).setOrderId(pos + 1L);
		}
	}

	@Override
	public void validateDocumentClassIndexCanBeEdited(DocumentClassIndex index) {
		DocumentClassIndex stored = indexDao.get(index.getId(), "documentClass");
		// An index that isn't stored yet has no column and passes.
		if (stored == null) {
			return;
		}
		Long docClassId = stored.getDocumentClass().getId();
		// Counts the class's documents with a non-null value in the index's column; any such
		// document blocks the edit.
		Number count = (Number) getSession().createNativeQuery("select count(*) from " + DocumentClassDao.getIndexTableName(docClassId)
				+ " where " + stored.getColumnName() + " is not null").uniqueResult();
		if (count != null && count.longValue() > 0) {
			throw new ServiceException("Indeks " + stored.getName() + " posiada wartości w " + count + " dokumentach i nie może zostać zmieniony");
		}
	}

	@Override
	public Long addActionToDocumentClass(Long docClassId, DocumentClassAction action) {
		DocumentClass dc = dao.get(docClassId);
		if (dc == null) {
			throw new ServiceException("Nie znaleziono klasy dokumentów o id: " + docClassId);
		}
		// The action is tied to its class before it's saved, and the class must exist.
		action.setDocumentClass(dc);
		return actionDao.save(action);
	}

	@Override
	public void updateDocumentClassAction(DocumentClassAction action) {
		actionDao.merge(action);
	}

	@Override
	public void deleteDocumentClassAction(Long actionId) {
		DocumentClassAction action = actionDao.get(actionId);
		if (action != null) {
			actionDao.delete(action);
		}
	}

	@Override
	public Map<Long, Object> executePatterns(Map<Long, Object> indexes) {
		Map<Long, Object> result = new LinkedHashMap<>();
		if (indexes == null) {
			return result;
		}
		for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
			Object value = entry.getValue();
			// Only text values are transformed; other values and ids with no stored index pass
			// through, and the result keeps the input order.
			if (value instanceof String) {
				DocumentClassIndex index = indexDao.get(entry.getKey(), "patterns");
				if (index != null) {
					for (IndexPattern pattern : index.getPatterns()) {
						// Patterns run in list order, each working on the previous one's output.
						value = pattern.apply((String) value);
					}
				}
			}
			result.put(entry.getKey(), value);
		}
		return result;
	}

	@Override
	public String getFullPathForDocClass(Long docClassId) {
		DocumentClass dc = dao.get(docClassId, "directory");
		if (dc == null || dc.getDirectory() == null) {
			throw new ServiceException("Klasa dokumentów " + docClassId + " nie posiada katalogu");
		}
		String path = storage.getDirectoryPath(dc.getDirectory());
		// Adds the separator only when the storage path lacks one.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	@Override
	public String getDocumentClassTranslation(Long docClassId, TranslatedFieldType type) {
		DocumentClass dc = dao.get(docClassId);
		if (dc == null) {
			return "";
		}
		// DESCRIPTION yields the description and any other type the name; an unknown class yields
		// an empty string.
		return type == TranslatedFieldType.DESCRIPTION ? dc.getDescription() : dc.getName();
	}

	@Override
	public String getDocumentClassIndexTranslation(Long indexId, TranslatedFieldType type) {
		DocumentClassIndex index = indexDao.get(indexId);
		if (index == null) {
			return "";
		}
		return type == TranslatedFieldType.DESCRIPTION ? index.getDescription() : index.getName();
	}

	/**
	 * Native statements use the session bound to the current transaction.
	 */
	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}
}
