/*
 * Builds a two-level tree for the client: one node per registered data source type, sorted by name
 * ignoring case. Each type node holds the declarations whose type equals that type's id, also
 * sorted by name. Types with no declarations still appear, and declarations of an unregistered
 * type appear nowhere.
 */
package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * The data source declarations grouped under their registered types, types and declarations by name.
 */
@Getter
public class DataSourceTree {

	private final List<Node> children = new ArrayList<>();

	public DataSourceTree(List<DataSourceDeclarationDto> declarations, WorkflowComponentRegistry registry) {
		List<InvocableDataSource> types = registry.getDataSources().stream()
				.sorted(Comparator.comparing(InvocableDataSource::getName, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
		for (InvocableDataSource type : types) {
			Node typeNode = new Node(type.getId(), type.getName(), true);
			// Each type scans the whole declaration list, so the cost grows with types times
			// declarations. String.valueOf turns a null name into "null" so that sorting does not
			// throw.
			declarations.stream()
					.filter(declaration -> type.getId().equals(declaration.getType()))
					.sorted(Comparator.comparing(declaration -> String.valueOf(declaration.getName()), String.CASE_INSENSITIVE_ORDER))
					.forEach(declaration -> typeNode.getChildren().add(new Node(declaration.getId(), declaration.getName(), false)));
			children.add(typeNode);
		}
	}

	/** A type (definition) with its declarations, or a declaration (leaf). */
	@Getter
	public static class Node {

		private final String id;
		private final String text;
		private final boolean definition;
		private final boolean leaf;
		private final List<Node> children = new ArrayList<>();

		/**
		 * leaf is always the opposite of definition, so type nodes are branches and declaration
		 * nodes are leaves.
		 */
		Node(String id, String text, boolean definition) {
			this.id = id;
			this.text = text;
			this.definition = definition;
			this.leaf = !definition;
		}
	}
}
