// Stand-in for the host platform's table definition: the table id of an entity's entry.
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public Long getTableId() {
		return tableId;
	}
}
