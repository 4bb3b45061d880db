/*
 * Reads, adds and deletes the rows that share an owner's calendar, through the Hibernate session
 * bound to the current transaction. Rows are converted to CalendarShareDto, with the row's
 * shareUserId becoming shareResourceId. The row keeps isGroup as the text "TRUE" or "FALSE", which
 * is read back with Boolean.parseBoolean. Before saving, addCalendarShare checks through
 * UserService that the user or group exists and that the owner has not already shared the calendar
 * with it.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares of users' calendars with other users and groups.
 */
@Service
@Transactional
public class CalendarShareService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserService userService;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Transactional(readOnly = true)
	public List<CalendarShareDto> getCalendarSharesForOwner(String ownerId) {
		// Shares come back in ascending id order; an owner without shares gets an empty list.
		return session().createQuery("select c from CalendarShareTable c where c.ownerId = :ownerId order by c.id", CalendarShareTable.class)
				.setParameter("ownerId", ownerId)
				.list()
				.stream()
				.map(CalendarShareService::toDto)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public Optional<CalendarShareDto> getCalendarShare(Long id) {
		// An unknown id gives an empty Optional, not an exception.
		return Optional.ofNullable(session().get(CalendarShareTable.class, id)).map(CalendarShareService::toDto);
	}

	public void deleteCalendarShare(Long id) {
		CalendarShareTable share = session().get(CalendarShareTable.class, id);
		if (share == null) {
			// Unlike getCalendarShare, deleting an unknown id is an error, reported with a
			// translated message.
			throw new ServiceException(MessageHelper.getMessage("Udostepnienie_kalendarza_o_podanym_id_nie_istnieje"));
		}
		session().delete(share);
	}

	// The user or group must exist and must not have the owner's calendar already
	public Long addCalendarShare(CalendarShareDto calendarShareDto) {
		// A null id becomes "", which then fails the existence check.
		String shareResourceId = StringUtils.trimToEmpty(calendarShareDto.getShareResourceId());
		// A null isGroup counts as false, so the id is looked up as a user.
		boolean isGroup = Boolean.TRUE.equals(calendarShareDto.getIsGroup());
		boolean exists = isGroup ? userService.getGroup(shareResourceId) != null : userService.getUser(shareResourceId) != null;
		if (!exists) {
			throw new ServiceException(MessageHelper.getMessage("Uzytkownik_lub_grupa_nie_istnieje"));
		}
		List<CalendarShareTable> shares = session().createQuery(
				"select c from CalendarShareTable c where c.ownerId = :ownerId and c.shareUserId = :shareUserId", CalendarShareTable.class)
				.setParameter("ownerId", calendarShareDto.getOwnerId())
				.setParameter("shareUserId", shareResourceId)
				.list();
		// Only the same id and the same kind count as a duplicate, so one id can be shared once as
		// a user and once as a group.
		if (shares.stream().anyMatch(share -> Boolean.parseBoolean(share.getIsGroup()) == isGroup)) {
			throw new ServiceException(MessageHelper.getMessage("Uzytkownik_lub_grupa_juz_jest_dodany"));
		}
		// String.valueOf(true).toUpperCase() gives "TRUE". Boolean.parseBoolean ignores case, so
		// toDto reads it back as true.
		CalendarShareTable share = new CalendarShareTable(calendarShareDto.getOwnerId(), shareResourceId, String.valueOf(isGroup).toUpperCase());
		// The id that save generates is returned to the caller as a Long.
		return (Long) session().save(share);
	}

	private static CalendarShareDto toDto(CalendarShareTable share) {
		CalendarShareDto dto = new CalendarShareDto();
		dto.setId(share.getId());
		dto.setOwnerId(share.getOwnerId());
		dto.setShareResourceId(share.getShareUserId());
		dto.setIsGroup(Boolean.parseBoolean(share.getIsGroup()));
		return dto;
	}
}
