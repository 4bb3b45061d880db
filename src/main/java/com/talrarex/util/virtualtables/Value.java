package com.talrarex.util.virtualtables;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One cell of a virtual table: the value of a column in a record (row number), with who changed it last and when.
 */
@Entity
@Table(name = "pm_vt_values")
@IdClass(Value.Key.class)
@Getter
@Setter
@NoArgsConstructor
public class Value {

	@Id
	@Column(name = "tableid")
	private String tableId;

	@Id
	@Column(name = "rowno")
	private int rowNo;

	@Id
	@Column(name = "columnid")
	private String columnId;

	@Column(name = "value", length = 4000)
	private String value;

	@Column(name = "modifiedby")
	private String modifiedBy;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modified")
	private Date modified;

	/**
	 * The key of a value: table, row number and column.
	 */
	@Getter
	@Setter
	@NoArgsConstructor
	@EqualsAndHashCode
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		private String tableId;
		private int rowNo;
		private String columnId;
	}
}
