/*
 * Exposes REST endpoints under /systemMessage to list, create, enable or disable and delete system
 * messages, to sanitize message text, and to let a user mark a message as read. The create,
 * delete, status and read handlers follow one pattern. Each builds an AuditBuilder with the action
 * type and its parameters and runs the work. It then stores a success or failure audit in the
 * request attribute "audit" and rethrows any exception after the failure is stored. The create,
 * delete and status handlers first call AuthorizationHelper.assertFullAdministrationRights with a
 * callback that stores the failure audit; the listing passes an empty one. A
 * SystemMessageNotFoundException that leaves a handler is turned into a 404 by the exception
 * handler at the end of the class.
 */
package com.valdador.pwfl.web.controller.api.administration.systemMessages;

import com.google.common.collect.ImmutableMap;
import com.valdador.plugin.dashboard.web.support.RestResult;
import com.valdador.pwfl.administration.systemMessage.SystemMessage;
import com.valdador.pwfl.administration.systemMessage.SystemMessageNotFoundException;
import com.valdador.pwfl.administration.systemMessage.SystemMessageReadHistoryService;
import com.valdador.pwfl.administration.systemMessage.SystemMessageService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.dto.administration.systemMessages.AddSystemMessageDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/systemMessage")
public class SystemMessageController {

	private static final Logger log = LoggerFactory.getLogger(SystemMessageController.class);

	@Autowired
	private SystemMessageService systemMessageService;

	@Autowired
	private SystemMessageReadHistoryService systemMessageReadHistoryService;

	@Autowired
	private AuthorizationHelper authorizationHelper;

	@ResponseBody
	@RequestMapping(value = "", method = RequestMethod.GET)
	private CountedResult<SystemMessage> getSystemMessages(@RequestParam(required = false) Integer start,
			                                               @RequestParam(required = false) Integer limit,
			                                               @RequestParam(required = false, defaultValue = "id") String orderBy,
														   @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection){
		// The empty callback stores no audit for a refused listing; start and limit may be null
		// and go to the service unchanged.
		authorizationHelper.assertFullAdministrationRights(() -> {});
	    return systemMessageService.getSystemMessages(start, limit, orderBy, orderDirection);
	}

	@ResponseBody
	@RequestMapping(value = "", method = RequestMethod.POST)
	private void addSystemMessage(@RequestBody AddSystemMessageDto addSystemMessageDto,
								  HttpServletRequest request){
		// The audit parameters come from the DTO, so even the failure audit stored by the
		// authorization callback describes the message that was to be created.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CREATE_SYSTEM_MESSAGE)
													   		  .params(addSystemMessageDto.getAuditParams());
		authorizationHelper.assertFullAdministrationRights(
				() -> request.setAttribute("audit", auditBuilder.buildFailure())
		);
		// The method declares no checked exception, so the precise rethrow below lets only
		// unchecked exceptions from toEntity or save escape, and only after the failure audit is
		// stored.
		try {
			SystemMessage systemMessage = addSystemMessageDto.toEntity();
			this.systemMessageService.save(systemMessage);
			request.setAttribute("audit", auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
	}

	@ResponseBody
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	private void deleteMessage(@PathVariable long id,
							   HttpServletRequest request) throws SystemMessageNotFoundException {
		// The id is recorded before the lookup, so deleting an unknown id still stores a failure
		// audit naming that id and then answers 404.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_SYSTEM_MESSAGE)
													   		  .params(ImmutableMap.of("SYSTEM_MESSAGE_ID", id));
		authorizationHelper.assertFullAdministrationRights(
				() -> request.setAttribute("audit", auditBuilder.buildFailure())
		);
		try {
			SystemMessage systemMessage = systemMessageService.get(id);
			systemMessageService.delete(systemMessage);
			request.setAttribute("audit", auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
	}

	@ResponseBody
	@RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
	private ResponseEntity<?> updateMessageStatus(@PathVariable long id,
												  @RequestParam boolean enabled,
												  HttpServletRequest request) throws SystemMessageNotFoundException {
		// The requested enabled flag is recorded with the id, so the audit shows which status
		// change was attempted even when it fails.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_STATUS_SYSTEM_MESSAGE)
													   		  .params(ImmutableMap.of("SYSTEM_MESSAGE_ID", id,
																			 "SYSTEM_MESSAGE_ENABLED", enabled));
		authorizationHelper.assertFullAdministrationRights(
				() -> request.setAttribute("audit", auditBuilder.buildFailure())
		);
		try {
			SystemMessage sm = systemMessageService.get(id);
			sm.setEnabled(enabled);
			systemMessageService.update(sm);
			request.setAttribute("audit", auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/{messageId}/read", method = RequestMethod.POST)
	public ResponseEntity<?> markMessageAsRead(@PathVariable long messageId,
												@RequestParam(required = false) Boolean lastMessage,
												HttpServletRequest request) throws SystemMessageNotFoundException {

		// The map starts with only the id, so a failed lookup stores a failure audit without any
		// message text.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_READ_SYSTEM_MESSAGE);
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("SYSTEM_MESSAGE_ID", messageId);
		auditBuilder.params(params);

		try {
			SystemMessage systemMessage = systemMessageService.get(messageId);
			// The text is added only after a successful lookup, and the map is handed to the
			// builder again so that the success audit includes it.
			params.put("SYSTEM_MESSAGE", systemMessage.getMessage());
			auditBuilder.params(params);
			systemMessageReadHistoryService.markAsRead(systemMessage,
					UserContext.current().getUser().getUserName());

			// Boolean.TRUE.equals treats a missing parameter as false, so "showSystemMessages" is
			// cleared only when the client explicitly marks this as the last message; getSession
			// creates a session if none exists.
			if (Boolean.TRUE.equals(lastMessage)) {
				request.getSession().removeAttribute("showSystemMessages");
			}
			request.setAttribute("audit", auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/sanitize", method = RequestMethod.POST)
	public ResponseEntity<?> sanitizeMessage(@RequestBody String message){
		// Returns the service's sanitized text with status 200 and stores no audit.
		return new ResponseEntity<>(systemMessageService.sanitizeMessage(message), HttpStatus.OK);
	}

	@ExceptionHandler(SystemMessageNotFoundException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public @ResponseBody
	RestResult handleNotFoundException(Exception e) {
		return new RestResult(false, e.getMessage());
	}
}
