/*
 * Backfills the source fields of purchase order entries from conversion tracking records, so that
 * entries created from purchase contracts point at their contract bill and contract entry. The ids
 * of order entries matching the source filters are collected and sent to the conversion tracker.
 * Only tracked rows whose source table is the contract entry table are kept. Two maps keyed by
 * order entry id hold the contract bill id and the contract entry id. A contract query adds bill
 * numbers and entry sequences, and the affected orders are then reloaded, patched and updated.
 */
package kd.scmc.conm.opplugin.dataupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Cont2PurOrderSrcDataUpdateOP extends AbstractOperationServicePlugIn{

	/**
	 * The operation arguments are never read, so the scan covers every matching purchase order in
	 * the database, not just the bills the operation was started on.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		//1. load the order entries whose source fields are empty
		QFilter srcEntityFilter = new QFilter("billentry.srcbillentity", QCP.equals, " ");
		QFilter srcBillIdFilter = new QFilter("billentry.srcbillid", QCP.equals, 0);
		QFilter srcBillNumberFilter = new QFilter("billentry.srcbillnumber", QCP.equals, " ");
		QFilter srcEntryIdFilter = new QFilter("billentry.srcbillentryid", QCP.equals, 0);
		QFilter srcEntrySeqFilter = new QFilter("billentry.srcbillentryseq", QCP.equals, 0);
		
		QFilter[] qFilters = new QFilter[]{srcEntityFilter,srcBillIdFilter,srcBillNumberFilter,srcEntryIdFilter,srcEntrySeqFilter};
		// The five filters go in as one array. The returned map's values are whole order bills,
		// and the entry collection of each bill is flattened into entryIds below.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pm_purorderbill", "billentry.id", qFilters, null);
		List<Long> entryIds = new ArrayList<>();
		Iterator<Entry<Object, DynamicObject>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<Object, DynamicObject> entry = iterator.next();
			DynamicObject dynamicObject = entry.getValue();
			DynamicObjectCollection billentry = (DynamicObjectCollection) dynamicObject.get("billentry");
			for(DynamicObject orderEntry:billentry) {
				entryIds.add((Long)orderEntry.getPkValue());
			}
		}
		//2. load the source rows of these entries
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds("pm_purorderbill","billentry",entryIds.toArray(new Long[entryIds.size()]));
		
		//3. keep only the rows whose source is a purchase contract entry
		TableDefine purContractTableDef = ConvertMetaServiceHelper.loadTableDefine("conm_purcontract", "billentry");
		// Tracked source rows are matched by table id, not by entity name, so the contract entry
		// table id is resolved once before the loop.
		Long purContractTableId = purContractTableDef.getTableId();
		
		Map<Object, Object> conm2PurOrderIdBillId = new HashMap<>();
		Map<Object, Object> conm2PurOrderIdEntryId = new HashMap<>();
		Set<Long> orderIds = new HashSet<>();
		// Example: a row with target bill 9, entry 501, source table equal to the contract entry
		// table, source bill 10 and source entry 77 stores 501→10 and 501→77 and adds 9 to
		// orderIds. Rows from other source tables are dropped.
		for(BFRow bfRow:bfRows) {
			Long billId = bfRow.getId().getBillId();
			Long entryId = bfRow.getId().getEntryId();
			Long sBillId = bfRow.getSId().getBillId();
			Long sEntryId = bfRow.getSId().getEntryId();
			Long sTableId = bfRow.getSId().getTableId();
		
			if(sTableId.equals(purContractTableId)) {
				//map order entry to contract bill/entry
				conm2PurOrderIdBillId.put(entryId, sBillId);
				conm2PurOrderIdEntryId.put(entryId, sEntryId);
				// This is a set because several entries of one order share the same bill id.
				orderIds.add(billId);
			}
		}
		//order bill ids
		Long[] ids = orderIds.toArray(new Long[orderIds.size()]);
		//contract bill ids
		Long[] conmIds = conm2PurOrderIdBillId.values().toArray(new Long[conm2PurOrderIdBillId.size()]);
		
		// Each result row is one contract entry, with its bill id, entry id, bill number and entry
		// sequence.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
				"id, billentry, billno, billentry.seq",
				new QFilter("id", "in", conmIds).toArray(), null);
		
		Map<Object, Object> conm2PurOrderIdEntrySeq = new HashMap<>();
		Map<Object, Object> conm2PurOrderIdEntryNo = new HashMap<>();
		DataSet dataSetCopy = dataSet.copy();
		for(Row row:dataSetCopy) {
			Object billno = row.get("billno");
			Object billId = row.get("id");
			Object seq = row.get("billentry.seq");
			Object billentry = row.get("billentry");
			
			// Bill numbers end up keyed by contract bill id and sequences by contract entry id,
			// which is why the final step looks them up in two hops.
			for(Object purbillId:conm2PurOrderIdBillId.values()) {
				if(billId.equals(purbillId)) {
					conm2PurOrderIdEntryNo.put(billId, billno);
				}
			}
			for(Object billEntryId:conm2PurOrderIdEntryId.values()) {
				if(billentry.equals(billEntryId)) {
					conm2PurOrderIdEntrySeq.put(billentry, seq);
				}
			}
		}
		// The copy was iterated, so the copy and the original are both closed here.
		dataSetCopy.close();
		dataSet.close();
		
		// Only orders with at least one contract-traced entry are reloaded for editing.
		DynamicObject[] purOrderBills = BusinessDataServiceHelper.load(
				"pm_purorderbill",
				"billentry, billentry.srcbillid, billentry.srcbillentity, billentry.srcbillnumber, billentry.srcbillentryid, srcbillentryseq",
				new QFilter("id", "in", ids).toArray(), null);
		for(DynamicObject purOrderBill:purOrderBills) {
			DynamicObjectCollection billEntrys = purOrderBill.getDynamicObjectCollection("billentry");
			for(DynamicObject billEntry:billEntrys) {
				// Entries not traced to a contract keep their current source values.
				if(conm2PurOrderIdEntryId.containsKey(billEntry.getPkValue())) {
					billEntry.set("srcbillid", conm2PurOrderIdBillId.get(billEntry.getPkValue()));
					billEntry.set("srcbillentity", "conm_purcontract");
					billEntry.set("srcbillentryid", conm2PurOrderIdEntryId.get(billEntry.getPkValue()));
					// The lookup goes from the order entry id to the contract bill id, then to the
					// contract bill number.
					billEntry.set("srcbillnumber", conm2PurOrderIdEntryNo.get(conm2PurOrderIdBillId.get(billEntry.getPkValue())));
					// The lookup runs from order entry 501 to contract entry 77, then to that
					// entry's sequence, for example 2.
					billEntry.set("srcbillentryseq", conm2PurOrderIdEntrySeq.get(conm2PurOrderIdEntryId.get(billEntry.getPkValue())));
				}
			}
		}
		SaveServiceHelper.update(purOrderBills);
	}
	
	
}
