/*
 * Serves the task form's comments panel on top of the comment service. It stores comments stamped
 * with the current time and lists a process's comments as DTOs, each marked with whether the
 * reader wrote it. It deletes a comment only for its author and renders a comment list into a PDF
 * table. While listing, toDto resolves each comment's activity name and user real name from Shark
 * one at a time, and falls back to the raw ids when a lookup throws. The PDF export reuses the
 * listing and then reorders it with the caller's sorter.
 */
package com.valdador.pwfl.form.service;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The comments panel of the task form: the comments of the process (with its subprocesses), adding,
 * deleting one's own and exporting them to PDF.
 */
@Service
@Transactional
public class CommentsService {

	private static final Logger log = LoggerFactory.getLogger(CommentsService.class);

	@Autowired
	private CommentService commentService;

	@Autowired
	private FormTranslator formTranslator;

	/** The id of the saved comment, or null when a comment listener refused it. */
	public Long add(String processId, String activityId, String text, String userId) {
		// The timestamp is taken here in epoch milliseconds, and toDto turns it back into a Date.
		Comment comment = new Comment();
		comment.setProcessId(processId);
		comment.setActivityId(activityId);
		comment.setUserId(userId);
		comment.setComment(text);
		comment.setTimestamp(System.currentTimeMillis());
		return commentService.createComment(comment);
	}

	/** The comments of the process the activity belongs to, newest first. */
	public List<CommentDto> getAllForActivity(String processId, String activityId, String userId, Locale locale) {
		// Comments with a null date sort after all others, e.g. comments at 10:00, none and 12:00
		// come out 12:00, 10:00, none.
		return commentService.getCommentsForProcess(processId).stream()
				.map(comment -> toDto(comment, userId))
				.sorted(Comparator.comparing(CommentDto::getDate, Comparator.nullsLast(Comparator.reverseOrder())))
				.collect(Collectors.toList());
	}

	/** Only the author deletes a comment. */
	public boolean delete(String userId, Long commentId) {
		Comment comment = commentService.get(commentId);
		// A missing comment, a null caller or another user's comment gives false without deleting
		// anything. The user ids are compared exactly with equals.
		if (comment == null || userId == null || !userId.equals(comment.getUserId())) {
			return false;
		}
		commentService.deleteById(commentId);
		return true;
	}

	public byte[] exportToPdf(String processId, String activityId, String userId, Locale locale, Sorter sorter) {
		List<CommentDto> comments = getAllForActivity(processId, activityId, userId, locale);
		// The list from getAllForActivity is reordered in place by the DtoComparator built from
		// the sorter's property and direction, and that order replaces the newest-first one.
		comments.sort(DtoComparator.of(CommentDto.class, sorter.getProperty(), sorter.getDirection()).withIgnoreCase(true));
		return exportToPdf(comments, locale);
	}

	/** A table of the comments: date, author, activity and text. */
	public byte[] exportToPdf(List<CommentDto> comments, Locale locale) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		try {
			// The writer is attached before open so that everything added to the document is
			// written into out.
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph(formTranslator.translateMessage(locale, "AUDIT_PARAM_HISTORY_COMMENTS")));
			// The table has four columns. The header cells fill the first row, and each comment
			// then adds exactly four cells, so the rows stay aligned.
			PdfPTable table = new PdfPTable(4);
			table.setWidthPercentage(100);
			table.addCell(formTranslator.translateMessage(locale, "Data"));
			table.addCell(formTranslator.translateMessage(locale, "Uzytkownik"));
			table.addCell(formTranslator.translateMessage(locale, "Zadanie"));
			table.addCell(formTranslator.translateMessage(locale, "AUDIT_PARAM_COMMENT"));
			// The format is created per call because SimpleDateFormat instances are not
			// thread-safe. A comment without a date gets an empty cell.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (CommentDto comment : comments) {
				table.addCell(comment.getDate() == null ? "" : format.format(comment.getDate()));
				// The author cell shows the real name, falls back to the user id when the name is
				// blank, and stays empty when both are null.
				table.addCell(StringUtils.defaultString(StringUtils.defaultIfBlank(comment.getUserRealName(), comment.getUser())));
				table.addCell(StringUtils.defaultString(comment.getActivityName()));
				table.addCell(StringUtils.defaultString(comment.getComment()));
			}
			document.add(table);
		} catch (DocumentException e) {
			// On a DocumentException the error is logged, and the bytes written so far are still
			// returned.
			log.error("The comments could not be exported: {}", e.getMessage(), e);
		} finally {
			// Closing the document finishes the PDF in out, so toByteArray has to come after it.
			document.close();
		}
		return out.toByteArray();
	}

	private CommentDto toDto(Comment comment, String userId) {
		CommentDto dto = new CommentDto();
		dto.setId(comment.getId());
		dto.setProcessId(comment.getProcessId());
		dto.setActivityId(comment.getActivityId());
		dto.setActivityName(activityName(comment.getProcessId(), comment.getActivityId()));
		dto.setUser(comment.getUserId());
		dto.setUserRealName(realName(comment.getUserId()));
		dto.setComment(comment.getComment());
		// A null timestamp becomes a null date, which getAllForActivity sorts last.
		dto.setDate(comment.getTimestamp() == null ? null : new Date(comment.getTimestamp()));
		// own is false for a null reader, so the reader counts as the author only when its id
		// equals the comment's user id.
		dto.setOwn(userId != null && userId.equals(comment.getUserId()));
		return dto;
	}

	/**
	 * Any exception from the Shark lookup falls back to the activity id, so the comment still
	 * lists.
	 */
	private static String activityName(String processId, String activityId) {
		try {
			return Shark.getInstance().getAdminInterface().getExecutionAdministration().getActivity(processId, activityId).name();
		} catch (Exception e) {
			return activityId;
		}
	}

	/**
	 * Any exception from the Shark lookup falls back to the user id, which the PDF also uses when
	 * the name is blank.
	 */
	private static String realName(String userId) {
		try {
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}
}
