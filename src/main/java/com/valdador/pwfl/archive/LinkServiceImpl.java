/*
 * Keeps document sets, their ordered indexes and the connections between set indexes and
 * document-class indexes in Hibernate, and maps set rights onto the rights tree. Every method runs
 * on the session of the current Spring transaction. Bulk HQL deletes are followed by clearing that
 * session, so entities loaded earlier in the same transaction are detached afterwards. Rights live
 * under a per-set node from linkLevel, with one child per entry of LEVELS. getLinks,
 * getLinkProtections and addLinkProtection walk those children from delete down to read.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.exception.LinkAlreadyExistsException;
import com.valdador.pwfl.archive.exception.LinkNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LinkServiceImpl implements LinkService {

	/**
	 * The order is the ranking. addLinkProtection grants a level plus every later entry, so
	 * "modify" (index 1) gets modify and read. getLinkProtections keeps the first level it finds
	 * for a resource, which is the highest.
	 */
	private static final List<String> LEVELS = Arrays.asList("delete", "modify", "read");

	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * The rights-tree node of one set; the right names from LEVELS are appended to it after a dot.
	 */
	private static String linkLevel(Long linkId) {
		return RightTreeBuilder.builder().system().archive().links().custom(linkId).build();
	}

	@Override
	public Link get(Long id) {
		// A null id gives null without querying.
		return id == null ? null : getSession().get(Link.class, id);
	}

	@Override
	public Link getLink(Long id, String... joins) {
		Link link = get(id);
		// Initializes the named lazy associations while the session is still open, so callers can
		// read them after the transaction ends.
		JoinInitializer.initialize(link, joins);
		return link;
	}

	@Override
	public Link getByName(String name) {
		// With order by id and a limit of one, several sets of the same name give the oldest, and
		// uniqueResult never sees two rows. No match gives null.
		return getSession().createQuery("from Link where name = :name order by id", Link.class)
				.setParameter("name", name).setMaxResults(1).uniqueResult();
	}

	@Override
	public List<Link> getAll() {
		return getSession().createQuery("from Link order by name, id", Link.class).list();
	}

	@Override
	public List<Link> getLinks(String userName) {
		List<Link> result = new ArrayList<>();
		for (Link link : getAll()) {
			String level = linkLevel(link.getId());
			for (String right : LEVELS) {
				// One check per level. The break adds a set at most once, as soon as any of read,
				// modify or delete returns FULL.
				if (Authorization.CheckRight(level + "." + right, userName, false) == Authorization.FULL) {
					result.add(link);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public long addLink(Link link) {
		validateLink(link);
		// Validation runs before save. save returns the generated id, which is unboxed to long.
		return (Long) getSession().save(link);
	}

	private void validateLink(Link link) {
		if (StringUtils.isBlank(link.getName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Nazwa_nie_moze_byc_pusta"));
		}
		Link other = getByName(link.getName());
		// A new set has a null id, so any existing set with that name conflicts. For example,
		// renaming set 5 to its own name passes, because 5 equals 5.
		if (other != null && !other.getId().equals(link.getId())) {
			throw new LinkAlreadyExistsException("Zestaw dokumentów o nazwie " + link.getName() + " już istnieje");
		}
	}

	@Override
	public void changeLink(Link link) {
		Link stored = get(link.getId());
		if (stored == null) {
			throw new LinkNotFoundException(MessageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
		}
		// Runs after the existence check, so an unknown id gives LinkNotFoundException rather than
		// a name error. Only the name, description and icon fields are copied, and dirty checking
		// writes them at commit.
		validateLink(link);
		stored.setName(link.getName());
		stored.setDescription(link.getDescription());
		stored.setIconName(link.getIconName());
		stored.setIconColor(link.getIconColor());
	}

	@Override
	public void deleteLink(Long id) {
		Link link = get(id);
		if (link == null) {
			throw new LinkNotFoundException(MessageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
		}
		// Children are deleted first (connections, then indexes, then the set), because bulk HQL
		// skips entity cascades. clear() drops cached copies of the removed rows.
		getSession().createQuery("delete from LinkConnection where link.id = :id").setParameter("id", id).executeUpdate();
		getSession().createQuery("delete from LinkIndex where link.id = :id").setParameter("id", id).executeUpdate();
		getSession().createQuery("delete from Link where id = :id").setParameter("id", id).executeUpdate();
		getSession().clear();
	}

	@Override
	public String getLinkTranslation(Long linkId, TranslatedFieldType type) {
		Link link = get(linkId);
		if (link == null) {
			return "";
		}
		// Any type other than DESCRIPTION gives the name.
		return type == TranslatedFieldType.DESCRIPTION ? link.getDescription() : link.getName();
	}

	@Override
	public List<LinkIndex> getLinkIndicesForLink(Long linkId) {
		// Sorting by id after order keeps indexes with equal order values in a stable sequence.
		return getSession().createQuery("from LinkIndex i where i.link.id = :linkId order by i.order, i.id", LinkIndex.class)
				.setParameter("linkId", linkId).list();
	}

	@Override
	public LinkIndex getLinkIndex(Long indexId, String... joins) {
		LinkIndex index = indexId == null ? null : getSession().get(LinkIndex.class, indexId);
		JoinInitializer.initialize(index, joins);
		return index;
	}

	@Override
	public Optional<LinkIndex> getLinkIndexByName(Long linkId, String name) {
		// Case-sensitive, first match in index order.
		return getLinkIndicesForLink(linkId).stream().filter(index -> index.getName().equals(name)).findFirst();
	}

	@Override
	public void addLinkIndex(LinkIndex index) {
		if (index.getLink() == null || index.getLink().getId() == null) {
			throw new LinkNotFoundException(MessageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
		}
		Long linkId = index.getLink().getId();
		validateIndex(linkId, index);
		Long max = getSession().createQuery("select max(i.order) from LinkIndex i where i.link.id = :linkId", Long.class)
				.setParameter("linkId", linkId).uniqueResult();
		// A new index goes last. For example, orders 1, 2 and 5 give 6, and a set with no indexes
		// gives null max, so the index gets 1.
		index.setOrder(max == null ? 1L : max + 1);
		// load returns a reference to the set without a query and replaces whatever Link object
		// the caller attached.
		index.setLink(getSession().load(Link.class, linkId));
		getSession().save(index);
	}

	private void validateIndex(Long linkId, LinkIndex index) {
		if (StringUtils.isBlank(index.getName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Nazwa_nie_moze_byc_pusta"));
		}
		for (LinkIndex other : getLinkIndicesForLink(linkId)) {
			// Names are unique within one set only. A new index has a null id, so any same-named
			// index conflicts.
			if (other.getName().equals(index.getName()) && !other.getId().equals(index.getId())) {
				throw new ServiceException("Indeks o nazwie " + index.getName() + " już istnieje w zestawie");
			}
		}
	}

	@Override
	public void updateLinkIndex(LinkIndex index) {
		LinkIndex stored = getLinkIndex(index.getId(), "link");
		if (stored == null) {
			throw new ServiceException(MessageHelper.getMessage("Indeks_zestawu_dokumentow_nie_istnieje"));
		}
		validateIndex(stored.getLink().getId(), index);
		// When the caller passes the managed instance itself, its fields are already changed.
		// Otherwise five fields are copied and flushed at commit; the owning set is never changed
		// here.
		if (stored != index) {
			stored.setName(index.getName());
			stored.setDescription(index.getDescription());
			stored.setType(index.getType());
			stored.setValues(index.getValues());
			stored.setOrder(index.getOrder());
		}
	}

	@Override
	public void deleteLinkIndex(Long indexId) {
		// Connections go before their index, since the bulk delete bypasses orphanRemoval. An
		// unknown id deletes nothing and throws nothing.
		getSession().createQuery("delete from LinkConnection where linkIndex.id = :id").setParameter("id", indexId).executeUpdate();
		getSession().createQuery("delete from LinkIndex where id = :id").setParameter("id", indexId).executeUpdate();
		getSession().clear();
	}

	@Override
	public void moveUpDocumentLinkIndex(Long indexId) {
		LinkIndex index = getLinkIndex(indexId, "link");
		if (index == null) {
			return;
		}
		List<LinkIndex> all = getLinkIndicesForLink(index.getLink().getId());
		for (int i = 0; i < all.size(); i++) {
			// Indexes are first renumbered 1..n to remove gaps and ties, then the chosen index
			// swaps with the one before it. For example, A=2, B=2, C=7: moving C gives A=1, C=2,
			// B=3.
			all.get(i).setOrder(i + 1L);
		}
		// indexOf finds the index because one session returns the same instance for the same row.
		// The first index (pos 0) is only renumbered.
		int pos = all.indexOf(index);
		if (pos > 0) {
			all.get(pos).setOrder((long) pos);
			all.get(pos - 1).setOrder(pos + 1L);
		}
	}

	@Override
	public String getLinkIndexTranslation(Long indexId, TranslatedFieldType type) {
		LinkIndex index = getLinkIndex(indexId);
		if (index == null) {
			return "";
		}
		return type == TranslatedFieldType.DESCRIPTION ? index.getDescription() : index.getName();
	}

	private List<LinkConnection> connections(String where, Map<String, Object> params, String... joins) {
		org.hibernate.query.Query<LinkConnection> query = getSession().createQuery(
				"from LinkConnection c where " + where + " order by c.id", LinkConnection.class);
		params.forEach(query::setParameter);
		List<LinkConnection> list = query.list();
		for (LinkConnection connection : list) {
			JoinInitializer.initialize(connection, joins);
		}
		return list;
	}

	/**
	 * Takes alternating name and value arguments, so the count must be even; insertion order is
	 * kept.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	@Override
	public List<LinkConnection> getLinkConnectionsForLink(Long linkId, String... joins) {
		return connections("c.link.id = :linkId", params("linkId", linkId), joins);
	}

	@Override
	public List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins) {
		return connections("c.linkIndex.id = :indexId", params("indexId", linkIndexId), joins);
	}

	@Override
	public List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins) {
		return connections("c.documentClassIndex.id = :indexId", params("indexId", docClassIndexId), joins);
	}

	@Override
	public List<LinkConnection> getConnectionsBetweenLinkAndDocumentClass(Long linkId, Long docClassId, String... joins) {
		return connections("c.link.id = :linkId and c.documentClass.id = :docClassId",
				params("linkId", linkId, "docClassId", docClassId), joins);
	}

	@Override
	public Long addLinkConnection(Long linkId, Long linkIndexId, Long docClassId, Long docClassIndexId) {
		Link link = get(linkId);
		if (link == null) {
			throw new LinkNotFoundException(MessageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
		}
		LinkIndex linkIndex = getLinkIndex(linkIndexId, "link");
		// The index must belong to the given set.
		if (linkIndex == null || !linkId.equals(linkIndex.getLink().getId())) {
			throw new ServiceException(MessageHelper.getMessage("Indeks_zestawu_dokumentow_nie_istnieje"));
		}
		DocumentClass documentClass = docClassId == null ? null : getSession().get(DocumentClass.class, docClassId);
		DocumentClassIndex documentClassIndex = docClassIndexId == null ? null : getSession().get(DocumentClassIndex.class, docClassIndexId);
		// The class index must belong to the given class; a null class id or class index id fails
		// here too.
		if (documentClass == null || documentClassIndex == null || !docClassId.equals(documentClassIndex.getDocumentClass().getId())) {
			throw new ServiceException(MessageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", docClassIndexId));
		}
		// Each set index may connect to at most one index of a given class.
		boolean exists = !connections("c.linkIndex.id = :indexId and c.documentClass.id = :docClassId",
				params("indexId", linkIndexId, "docClassId", docClassId)).isEmpty();
		if (exists) {
			throw new LinkAlreadyExistsException("Indeks zestawu jest już połączony z indeksem tej klasy dokumentów");
		}
		LinkConnection connection = LinkConnection.builder()
				.link(link)
				.linkIndex(linkIndex)
				.documentClass(documentClass)
				.documentClassIndex(documentClassIndex)
				.build();
		return (Long) getSession().save(connection);
	}

	@Override
	public void deleteLinkConnection(Long connectionId) {
		getSession().createQuery("delete from LinkConnection where id = :id").setParameter("id", connectionId).executeUpdate();
		getSession().clear();
	}

	@Override
	public void addLinkAssociations(Long linkId, Long docClassId, List<UpsertLinkConnectionDto> associations) {
		for (UpsertLinkConnectionDto association : associations) {
			// The class comes from docClassId; the documentClassId inside each DTO is not read.
			// Every association passes the checks of addLinkConnection.
			addLinkConnection(linkId, association.getLinkIndexId(), docClassId, association.getDocumentClassIndexId());
		}
	}

	@Override
	public void updateLinkAssociations(Long linkId, Long docClassId, List<UpsertLinkConnectionDto> associations) {
		// Deleting first keeps the duplicate check in addLinkConnection from rejecting pairs that
		// are being re-sent.
		deleteLinkAssociationsForDocumentClass(linkId, docClassId);
		addLinkAssociations(linkId, docClassId, associations);
	}

	@Override
	public List<Long> deleteLinkAssociationsForDocumentClass(Long linkId, Long docClassId) {
		List<Long> ids = new ArrayList<>();
		for (LinkConnection connection : getConnectionsBetweenLinkAndDocumentClass(linkId, docClassId)) {
			ids.add(connection.getId());
		}
		// With no connections, no delete query runs, so no empty id list is bound.
		if (!ids.isEmpty()) {
			getSession().createQuery("delete from LinkConnection where id in (:ids)").setParameterList("ids", ids).executeUpdate();
			getSession().clear();
		}
		return ids;
	}

	@Override
	public List<LinkProtection> getLinkProtections(Long linkId) {
		String level = linkLevel(linkId);
		Map<String, LinkProtection> protections = new LinkedHashMap<>();
		for (boolean group : new boolean[] { false, true }) {
			for (String right : LEVELS) {
				for (String resource : Authorization.listRights(level + "." + right, group)) {
					String key = group + ":" + resource;
					// The key includes the group flag, so a user and a group with the same name
					// stay separate. A user listed under modify and read gets one entry, with
					// modify.
					if (!protections.containsKey(key)) {
						LinkProtection protection = new LinkProtection();
						protection.setUserName(resource);
						protection.setIsGroup(String.valueOf(group));
						protection.setRightLevel(right);
						protection.setLinkId(String.valueOf(linkId));
						protections.put(key, protection);
					}
				}
			}
		}
		return new ArrayList<>(protections.values());
	}

	@Override
	public void addLinkProtection(Long linkId, LinkProtection protection) {
		if (StringUtils.isBlank(protection.getUserName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.resource.error"));
		}
		// The level matches case-insensitively; a null level becomes "" and is rejected.
		int pos = LEVELS.indexOf(StringUtils.defaultString(protection.getRightLevel()).toLowerCase());
		if (pos < 0) {
			throw new IllegalArgumentException("Nieznany poziom uprawnienia: " + protection.getRightLevel());
		}
		// Only "true", in any case, marks a group.
		boolean group = Boolean.parseBoolean(protection.getIsGroup());
		String level = linkLevel(linkId);
		Authorization.deleteRight(getSession(), level, protection.getUserName(), group, new String[0]);
		// Adds the chosen level and every later entry; for example, "delete" adds delete, modify
		// and read.
		for (String right : LEVELS.subList(pos, LEVELS.size())) {
			Authorization.addRight(getSession(), level + "." + right, protection.getUserName(), group);
		}
		Authorization.clearRightsTree(protection.getUserName());
	}

	@Override
	public void deleteLinkProtection(Long linkId, String resourceName, Boolean isGroup) {
		// A null isGroup counts as false.
		Authorization.deleteRight(getSession(), linkLevel(linkId), resourceName, Boolean.TRUE.equals(isGroup), new String[0]);
		Authorization.clearRightsTree(resourceName);
	}
}
