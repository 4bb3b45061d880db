package com.valdador.pwfl.workflow.process;

import java.util.List;

/** Storage of process data entries. */
public interface ProcessDataDao {

	Long save(ProcessData data);

	void update(ProcessData data);

	void delete(ProcessData data);

	ProcessData get(Long id);

	List<ProcessData> getAll();
}
