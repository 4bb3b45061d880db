package com.valdador.pwfl.export.model;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds one export column from a list of items: create().name(header).data(items).by(item -> cell text).build().
 * Each item gives one row, in the order of the list; a null cell value becomes an empty cell.
 */
public class ExportColumnBuilder {

	private String name;

	private ExportColumnBuilder() {
	}

	public static ExportColumnBuilder create() {
		return new ExportColumnBuilder();
	}

	public ExportColumnBuilder name(String name) {
		this.name = name;
		return this;
	}

	public <T> DataColumnBuilder<T> data(Collection<T> data) {
		return new DataColumnBuilder<>(name, data);
	}

	public static class DataColumnBuilder<T> {

		private final String name;
		private final Collection<T> data;
		private Function<? super T, ?> valueReader;

		private DataColumnBuilder(String name, Collection<T> data) {
			this.name = name;
			this.data = data;
		}

		public DataColumnBuilder<T> by(Function<? super T, ?> valueReader) {
			this.valueReader = valueReader;
			return this;
		}

		public ExportColumn build() {
			List<ExportRow> rows = data.stream()
					.map(item -> ExportRow.builder().value(Objects.toString(valueReader.apply(item), null)).build())
					.collect(Collectors.toList());
			return ExportColumn.builder().name(name).rows(rows).build();
		}
	}
}
