package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The index table (pm_idx_<type>) that holds the variables of the processes of a process type.
 */
@Entity
@Table(name = "pm_processtypes")
@Getter
@Setter
@NoArgsConstructor
public class ProcessTypesTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processtypename")
	private String SProcessTypeName;

	@Column(name = "processindecestable")
	private String SProcessIndecesTable;
}
