package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.view.Definition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node of the tree of favourites a user can add: a type with its definitions as leaves.
 */
@Getter
@Setter
@NoArgsConstructor
public class DefinitionsTreeNode {

	private String text;
	private boolean leaf;
	private Definition definition;
	private List<DefinitionsTreeNode> children = new ArrayList<>();

	public static DefinitionsTreeNode branch(String text) {
		DefinitionsTreeNode node = new DefinitionsTreeNode();
		node.setText(text);
		return node;
	}

	public static DefinitionsTreeNode leaf(Definition definition) {
		DefinitionsTreeNode node = new DefinitionsTreeNode();
		node.setText(definition.getName());
		node.setLeaf(true);
		node.setDefinition(definition);
		return node;
	}
}
