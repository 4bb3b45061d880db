package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Optional;

/**
 * Document sets (links): their indexes, the connections of those indexes with document-class
 * indexes, and the rights of users and groups on them.
 */
public interface LinkService {

	Link get(Long id);

	/** The set with the named associations loaded; null when there is none. */
	Link getLink(Long id, String... joins);

	Link getByName(String name);

	List<Link> getAll();

	/** Sets the user may read. */
	List<Link> getLinks(String userName);

	long addLink(Link link);

	void changeLink(Link link);

	void deleteLink(Long id);

	String getLinkTranslation(Long linkId, TranslatedFieldType type);

	List<LinkIndex> getLinkIndicesForLink(Long linkId);

	LinkIndex getLinkIndex(Long indexId, String... joins);

	Optional<LinkIndex> getLinkIndexByName(Long linkId, String name);

	void addLinkIndex(LinkIndex index);

	void updateLinkIndex(LinkIndex index);

	/** Deletes the index with its connections. */
	void deleteLinkIndex(Long indexId);

	void moveUpDocumentLinkIndex(Long indexId);

	String getLinkIndexTranslation(Long indexId, TranslatedFieldType type);

	List<LinkConnection> getLinkConnectionsForLink(Long linkId, String... joins);

	List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins);

	List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins);

	List<LinkConnection> getConnectionsBetweenLinkAndDocumentClass(Long linkId, Long docClassId, String... joins);

	Long addLinkConnection(Long linkId, Long linkIndexId, Long docClassId, Long docClassIndexId);

	void deleteLinkConnection(Long connectionId);

	void addLinkAssociations(Long linkId, Long docClassId, List<UpsertLinkConnectionDto> associations);

	/** Replaces the connections of the set with the class. */
	void updateLinkAssociations(Long linkId, Long docClassId, List<UpsertLinkConnectionDto> associations);

	/** Deletes the connections of the set with the class; returns their ids. */
	List<Long> deleteLinkAssociationsForDocumentClass(Long linkId, Long docClassId);

	/** The highest level ("delete", "modify", "read") of every user and group holding a right on the set. */
	List<LinkProtection> getLinkProtections(Long linkId);

	void addLinkProtection(Long linkId, LinkProtection protection);

	void deleteLinkProtection(Long linkId, String resourceName, Boolean isGroup);
}
