package com.talrarex.database.virtualtables;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A column of a virtual table: its id within the table, shown name, description, length and value type.
 */
@Entity
@javax.persistence.Table(name = "pm_vt_columns")
@IdClass(Column.Key.class)
@Getter
@Setter
@NoArgsConstructor
public class Column {

	@Id
	@javax.persistence.Column(name = "tableid")
	private String tableId;

	@Id
	@javax.persistence.Column(name = "id")
	private String id;

	@javax.persistence.Column(name = "name")
	private String name;

	@javax.persistence.Column(name = "description", length = 4000)
	private String description;

	@javax.persistence.Column(name = "length")
	private Integer length;

	@ManyToOne
	@JoinColumn(name = "type_id")
	private ColumnType type;

	/**
	 * The key of a column: table and column id.
	 */
	@Getter
	@Setter
	@NoArgsConstructor
	@EqualsAndHashCode
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		private String tableId;
		private String id;
	}
}
