// Stand-in for the host platform's tracked row id: bill, entry, entry table and header table ids.
package kd.bos.entity.botp.runtime;

public class BFRowId {

	private final Long tableId;
	private final Long mainTableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long tableId, Long mainTableId, Long billId, Long entryId) {
		this.tableId = tableId;
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}
}
