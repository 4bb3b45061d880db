/*
 * Matches a task parameter to its counterpart in a list by reducing both sides to a selector made
 * of a component parameter id and a position. findIn pairs a list with a function that derives
 * each item's selector. findInEntity uses stored task parameters, whose id is read from the stored
 * JSON value through the helper. The returned Search compares a wanted selector against the items
 * in list order.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the counterpart of a task parameter in a list: {@code findInEntity(task).by(methodParameter)}.
 */
@Component
public class ScheduledTaskParameterFinder {

	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;

	public Search<ScheduledTasksParametersTable> findInEntity(ScheduledTasksTable task) {
		return findInEntity(task.getScheduled_tasks_parameters());
	}

	public Search<ScheduledTasksParametersTable> findInEntity(List<ScheduledTasksParametersTable> parameters) {
		// Each call to by recomputes the selector of every item it checks, which parses that
		// item's stored value again.
		return findIn(parameters, this::toSelector);
	}

	public <T> Search<T> findIn(List<T> items, Function<T, ScheduledTaskParameterSelector> selector) {
		return new Search<>(items, selector);
	}

	/**
	 * An id that cannot be read becomes null, so matching against this parameter falls back to its
	 * position.
	 */
	private ScheduledTaskParameterSelector toSelector(ScheduledTasksParametersTable parameter) {
		return new ScheduledTaskParameterSelector(scheduledTaskHelper.findComponentParameterId(parameter).orElse(null),
				parameter.getParameter_position());
	}

	public class Search<T> {

		private final List<T> items;
		private final Function<T, ScheduledTaskParameterSelector> selector;

		Search(List<T> items, Function<T, ScheduledTaskParameterSelector> selector) {
			this.items = items;
			this.selector = selector;
		}

		public Optional<T> by(ScheduledTasksParametersTable parameter) {
			return by(toSelector(parameter));
		}

		public Optional<T> by(ScheduledTaskMethodDto.Parameter parameter) {
			return by(new ScheduledTaskParameterSelector(parameter.getComponentParameterId(), parameter.getPosition()));
		}

		/**
		 * A null list yields empty rather than failing, and among duplicates the first match in
		 * list order wins. Example: wanted (null, 2) against items (a, 1) and (b, 2) returns the
		 * second item, since one side lacks an id and positions are compared.
		 */
		public Optional<T> by(ScheduledTaskParameterSelector wanted) {
			if (items == null) {
				return Optional.empty();
			}
			return items.stream().filter(item -> selector.apply(item).matches(wanted)).findFirst();
		}
	}
}
