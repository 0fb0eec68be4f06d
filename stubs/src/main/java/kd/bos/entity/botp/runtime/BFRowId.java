// Stand-in for the host platform's tracked row id: bill, entry and entry table ids.
package kd.bos.entity.botp.runtime;

public class BFRowId {

	private final Long tableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long tableId, Long billId, Long entryId) {
		this.tableId = tableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}
}
