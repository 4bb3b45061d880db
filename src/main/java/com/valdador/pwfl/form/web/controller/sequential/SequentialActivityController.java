/*
 * Exposes HTTP endpoints that move forward or backward through a sequence of activities being
 * accepted, clear that cached sequence, and report whether the feature is on. Each endpoint turns
 * the acceptanceSource parameter into a SequentialCacheSourceType. It then builds a cache key from
 * the caller's HTTP session id: a view-scoped key when the source is VIEW and a view id is given,
 * or a user-activities key when the source is USER_ACTIVITIES. Next and previous pass that key,
 * the source type, the current process and activity ids and the logged-in user name to
 * SequentialActivityService, and wrap the result in a SequentialActivityResponse. Invalidate hands
 * the same kind of key to SequentialActivityCacheService.
 */
package com.valdador.pwfl.form.web.controller.sequential;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityCacheService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityService;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("form/sequential")
public class SequentialActivityController {

	@Autowired
	private SequentialActivityService sequentialActivityService;
	
	@Autowired
	private SequentialActivityCacheService sequentialActivityCacheService;
	
	/**
	 * Returns exists=true with the found activity, or exists=false with a null activity when the
	 * service yields an empty Optional. The mapping has no method restriction, so any HTTP method
	 * reaches it.
	 */
	@ResponseBody
	@RequestMapping("next")
	public SequentialActivityResponse getNext(
			@RequestParam String processId,
			@RequestParam String activityId,
			@RequestParam(required = false) Long viewId,
			@RequestParam String acceptanceSource,
			HttpSession session) {
		
		// UserContext.current() must hold a logged-in user here; the name goes to the service
		// along with the position.
		String username = UserContext.current().getUser().getUserName();
		// Enum valueOf is case-sensitive, so the parameter is upper-cased first: "view" becomes
		// VIEW. A name that matches no constant throws IllegalArgumentException before any service
		// call.
		SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());
		
		// The key stays null when the source is VIEW but viewId is missing, or when the source is
		// neither VIEW nor USER_ACTIVITIES; null is then passed on as is.
		SequentialCacheKeyId sequentialCacheKeyId = null;
		String sessionId = session.getId();
		if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
			sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
		} else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
			sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
		}
		
		// The current process and activity ids are wrapped as the reference point from which the
		// service steps forward.
		Optional<SequentialActivity> optionalActivity = sequentialActivityService.next(
				sequentialCacheKeyId,
				sequentialCacheSourceType,
				new SequentialActivity(processId, activityId), username);

		return optionalActivity
				.map(activity -> new SequentialActivityResponse(true, activity))
				.orElseGet(() -> new SequentialActivityResponse(false));
	}
	
	/**
	 * Mirrors getNext with the same key selection, but asks the service for the activity before
	 * the given one.
	 */
	@ResponseBody
	@RequestMapping("previous")
	public SequentialActivityResponse getPrevious(
			@RequestParam String processId,
			@RequestParam String activityId,
			@RequestParam(required = false) Long viewId,
			@RequestParam String acceptanceSource,
			HttpSession session) {
		
		String username = UserContext.current().getUser().getUserName();
		SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());
		
		SequentialCacheKeyId sequentialCacheKeyId = null;
		String sessionId = session.getId();
		if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
			sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
		} else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
			sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
		}
		
		Optional<SequentialActivity> optionalActivity = sequentialActivityService.previous(sequentialCacheKeyId,
				sequentialCacheSourceType, new SequentialActivity(processId, activityId), username);

		return optionalActivity
				.map(activity -> new SequentialActivityResponse(true, activity))
				.orElseGet(() -> new SequentialActivityResponse(false));
	}
	
	/**
	 * Clears the cached sequence for this session and source, and replies with a successful
	 * RestResult on every path that returns normally.
	 */
	@ResponseBody
	@RequestMapping(value = "view/{viewId}/invalidate", method = RequestMethod.PATCH)
	public RestResult invalidate(HttpServletRequest request, @PathVariable Long viewId, @RequestParam String acceptanceSource) {
		SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());
		
		SequentialCacheKeyId sequentialCacheKeyId = null;
		// getSession(false) does not create a session; with none there is no session id to build a
		// key from, so success is returned without touching the cache.
		HttpSession existingSession = request.getSession(false);
		if (existingSession == null) {
			return new RestResult(true);
		}
		String sessionId = existingSession.getId();
		// viewId is a required path variable, so for VIEW it is present on any matched request.
		if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
			sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
		} else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
			sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
		}
		sequentialActivityCacheService.invalidate(sequentialCacheKeyId, sequentialCacheSourceType);
		return new RestResult(true);
	}
	
	/**
	 * Answers a GET with the service's hasFeature value, written directly as the response body.
	 */
	@ResponseBody
	@RequestMapping(value = "enabled", method = RequestMethod.GET)
	public Boolean isFeatureEnabled() {
		return sequentialActivityService.hasFeature();
	}
}
