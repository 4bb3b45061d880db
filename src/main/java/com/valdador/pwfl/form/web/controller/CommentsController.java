/*
 * Spring MVC controller for comments on a process activity, mounted under /form/comments. It adds,
 * lists and deletes comments and exports them to PDF. Each handler except the POST export reads
 * the current user id from the session through FormUtils. It then hands the user id to
 * CommentsService, or to CommentService for the add permission check. A successful add or delete
 * sets the request attribute "auditSuccess" to true. The add and delete paths appear in AuditUrls
 * as "form/comments/add" and "form/comments/delete".
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.web.form.CommentForm;
import com.valdador.pwfl.form.web.form.CommentsForm;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form/comments")
public class CommentsController {

    private static final String PDF_CONTENT_TYPE = "application/pdf";

    @Autowired
    private CommentsService commentsService;

    @Autowired
    private CommentService commentService;

    @Autowired
    private FormTranslator formTranslator;

    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ResponseBody
    public SubmitResult add(HttpServletRequest request, CommentForm form) {
        SubmitResult result = new SubmitResult();

        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);
        boolean success = false;
        // The generic error is prepared in advance and replaced only on a permission denial. A
        // null id from add therefore reports this message.
        String errorMessage = formTranslator.translateMessage(locale, "Wystapil_blad_podczas_dodawania_komentarza");
        Long commentId = null;

        if (commentService.canUserAddComment(form.getProcessId(), form.getActivityId(), userId)) {
            commentId = commentsService.add(form.getProcessId(), form.getActivityId(), form.getComment(), userId);
            success = commentId != null;
        } else {
            errorMessage = formTranslator.translateMessage(locale, "Brak_uprawnien_do_komentowania_zadan");
        }

        if (success) {
            result.setSuccess(true);
            // On success the message field carries the new comment id as a string instead of text.
            result.setMessage(String.valueOf(commentId));
            // This flag is set only on the success path. A denied or failed add leaves it unset.
            request.setAttribute("auditSuccess", true);

        } else {
            result.setSuccess(false);
            result.setMessage(errorMessage);
        }

        return result;
    }

    @RequestMapping(value = "/get", method = RequestMethod.GET)
    @ResponseBody
    public List<CommentDto> get(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);
        return commentsService.getAllForActivity(processId, activityId, userId, locale);

    }

    @RequestMapping(value = "exportToPdf", method = RequestMethod.GET)
    public ResponseEntity<byte[]> generate(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId, @RequestParam("property") String property, @RequestParam("direction") String direction) {
        Locale locale = LocaleContextHolder.getLocale();
        String userId = FormUtils.getUserIdFromSession(request);
        // The default sort is by "date", descending. Both request parameters must be non-blank to
        // change it, and only the exact string "ASC" switches to ascending. For example, property
        // "author" with direction "asc" sorts by author, descending.
        Sorter sorter = new Sorter("date", SortDirection.DESC);
        if (StringUtils.isNotBlank(property) && StringUtils.isNotBlank(direction)) {
            sorter.setProperty(property);
            if (direction.equals("ASC")) {
                sorter.setDirection(SortDirection.ASC);
            }
        }
        // Both parameters are required request parameters, so Spring rejects a request without
        // them. Blank values are accepted and keep the default sort.
        byte[] bytes = commentsService.exportToPdf(processId, activityId, userId, locale, sorter);

        HttpHeaders responseHeaders = buildExportToPdfHeaders(bytes);

        return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(value = "exportToPdf", method = RequestMethod.POST)
    public ResponseEntity<byte[]> generate(CommentsForm form) {
        Locale locale = LocaleContextHolder.getLocale();
        byte[] bytes = commentsService.exportToPdf(form.getDtos(), locale);

        HttpHeaders responseHeaders = buildExportToPdfHeaders(bytes);

        return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(value = "/delete/{commentId}", method = RequestMethod.DELETE)
    @ResponseBody
    public SubmitResult delete(HttpServletRequest request, @PathVariable("commentId") Long commentId) {
        String userId = FormUtils.getUserIdFromSession(request);
        boolean success = commentsService.delete(userId, commentId);

        SubmitResult result = new SubmitResult();
        result.setSuccess(success);

        if (success) {
            request.setAttribute("auditSuccess", true);
        }

        return result;
    }

    /**
     * Both export handlers build their headers through this method, which only forwards to
     * buildPdfFileHeaders.
     */
    private HttpHeaders buildExportToPdfHeaders(byte[] bytes) {
        return buildPdfFileHeaders(bytes);
    }

    private HttpHeaders buildPdfFileHeaders(byte[] bytes) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.parseMediaType(PDF_CONTENT_TYPE));
        // ArrayUtils.getLength returns 0 for a null array, so a null export yields Content-Length
        // 0 instead of an exception.
        responseHeaders.setContentLength(ArrayUtils.getLength(bytes));
        // Spring writes this as a form-data disposition, with field name "attachment" and file
        // name "eksport.pdf".
        responseHeaders.setContentDispositionFormData("attachment", "eksport.pdf");
        return responseHeaders;
    }

}
