package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document of the archive: the row of its class's index table pm_idx000<classId>, with the
 * newest file of its version chain and its index values.
 */
@Getter
@Setter
@NoArgsConstructor
public class WfDocument {

	/** Id of the index row. */
	private Long id;

	private Long documentClassId;

	private WfFile file;

	private List<IndexInfo> indexes = new ArrayList<>();

	/** The index value with this index id; an index without a value gives an empty IndexInfo. */
	public IndexInfo getIndexById(Long indexId) {
		for (IndexInfo index : indexes) {
			if (index.getId().equals(indexId)) {
				return index;
			}
		}
		return new IndexInfo(indexId, null, null, null);
	}
}
