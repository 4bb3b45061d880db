/*
 * This adds a typed payload to the success flag and message of RestResult. Lombok generates the
 * entity accessors, and the two factories set the flag, the message and the entity in a single
 * call.
 */
package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.Setter;

/**
 * A RestResult that also carries the object the operation produced: {"success", "message", "entity"}.
 */
@Getter
@Setter
public class EntityRestResult<T> extends RestResult {

	private T entity;

	public EntityRestResult(boolean success) {
		super(success);
	}

	public EntityRestResult(boolean success, String message) {
		super(success, message);
	}

	/**
	 * A success result carries no message, so message stays null.
	 */
	public static <T> EntityRestResult<T> success(T entity) {
		EntityRestResult<T> result = new EntityRestResult<>(true);
		result.setEntity(entity);
		return result;
	}

	/**
	 * A failure can still carry the entity, for example the rejected input, together with the
	 * message.
	 */
	public static <T> EntityRestResult<T> failure(T entity, String message) {
		EntityRestResult<T> result = new EntityRestResult<>(false, message);
		result.setEntity(entity);
		return result;
	}
}
