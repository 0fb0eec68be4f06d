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

/**
 * Operation plugin that fills the empty source fields of sales order entries from their tracked
 * source rows, where that source is a sales contract entry.
 */
public class Cont2SalOrderSrcDataUpdateOP extends AbstractOperationServicePlugIn{

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		//1. load the order entries whose source fields are empty
		QFilter qFilter = new QFilter("billentry.srcbillentity", QCP.equals, " ");
		// Empty text fields are matched as a single space, and empty id or sequence fields are
		// matched as 0.
		QFilter qFilter1 = new QFilter("billentry.srcbillid", QCP.equals, 0);
		QFilter qFilter2 = new QFilter("billentry.srcbillnumber", QCP.equals, " ");
		QFilter qFilter3 = new QFilter("billentry.srcbillentryid", QCP.equals, 0);
		QFilter qFilter4 = new QFilter("billentry.srcbillentryseq", QCP.equals, 0);
		
		QFilter[] qFilters = new QFilter[]{qFilter,qFilter1,qFilter2,qFilter3,qFilter4};
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("sm_salorder", "billentry.id", qFilters, null);
		List<Long> entryIds = new ArrayList<>();
		Iterator<Entry<Object, DynamicObject>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<Object, DynamicObject> entry = iterator.next();
			DynamicObject dynamicObject = entry.getValue();
			DynamicObjectCollection billentry = (DynamicObjectCollection) dynamicObject.get("billentry");
			for(DynamicObject billentryid:billentry) {
				// Entry primary keys are cast to Long, so the key type must be Long or this cast
				// throws.
				entryIds.add((Long)billentryid.getPkValue());
			}
		}
		//2. load the source rows of these entries
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds("sm_salorder","billentry",entryIds.toArray(new Long[entryIds.size()]));
		
		//3. keep only the rows whose source is a sales contract entry
		TableDefine purContractTableDef = ConvertMetaServiceHelper.loadTableDefine("conm_salcontract", "billentry");
		// This holds the table id of the sales contract entry table, despite the variable name.
		Long purContractTableId = purContractTableDef.getTableId();
		
		Map<Object, Object> conm2PurOrderIdBillId = new HashMap<>();
		Map<Object, Object> conm2PurOrderIdEntryId = new HashMap<>();
		Set<Long> orderIds = new HashSet<>();
		for(BFRow bfRow:bfRows) {
			Long billId = bfRow.getId().getBillId();
			Long entryId = bfRow.getId().getEntryId();
			Long sBillId = bfRow.getSId().getBillId();
			Long sEntryId = bfRow.getSId().getEntryId();
			Long sTableId = bfRow.getSId().getTableId();
		
			// Rows traced from any other source table are ignored, so their order entries keep
			// their empty source fields.
			if(sTableId.equals(purContractTableId)) {
				//map order entry to contract bill/entry
				conm2PurOrderIdBillId.put(entryId, sBillId);
				conm2PurOrderIdEntryId.put(entryId, sEntryId);
				orderIds.add(billId);
			}
		}
		//order bill ids
		Long[] ids = orderIds.toArray(new Long[orderIds.size()]);
		//contract bill ids
		Long[] conmIds = conm2PurOrderIdBillId.values().toArray(new Long[conm2PurOrderIdBillId.size()]);
		
		// The query returns one row per contract entry, so the bill number repeats on each entry
		// row of a contract.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_salcontract",
				"id, billentry, billno, billentry.seq",
				new QFilter("id", "in", conmIds).toArray(), null);
		
		Map<Object, Object> conm2PurOrderIdEntrySeq = new HashMap<>();
		Map<Object, Object> conm2PurOrderIdEntryNo = new HashMap<>();
		DataSet dataSetCopy = dataSet.copy();
		for(Row bill:dataSetCopy) {
			Object billno = bill.get("billno");
			Object billId = bill.get("id");
			Object seq = bill.get("billentry.seq");
			Object billentry = bill.get("billentry");
			
			// Bill numbers are keyed by contract bill id, and sequences are keyed by contract
			// entry id. The lookups below chain through these keys.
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
		dataSetCopy.close();
		dataSet.close();
		
		DynamicObject[] purOrderBills = BusinessDataServiceHelper.load(
				"sm_salorder",
				"billentry, billentry.srcbillid, billentry.srcbillentity, billentry.srcbillnumber, billentry.srcbillentryid, srcbillentryseq",
				new QFilter("id", "in", ids).toArray(), null);
		for(DynamicObject purOrderBill:purOrderBills) {
			DynamicObjectCollection billEntrys = purOrderBill.getDynamicObjectCollection("billentry");
			for(DynamicObject billEntry:billEntrys) {
				// Only the entries mapped to a contract entry are rewritten. Other entries of the
				// same order stay unchanged.
				if(conm2PurOrderIdEntryId.containsKey(billEntry.getPkValue())) {
					billEntry.set("srcbillid", conm2PurOrderIdBillId.get(billEntry.getPkValue()));
					billEntry.set("srcbillentity", "conm_salcontract");
					billEntry.set("srcbillentryid", conm2PurOrderIdEntryId.get(billEntry.getPkValue()));
					// The lookup goes from the order entry id to the contract bill id, then to the
					// contract bill number.
					billEntry.set("srcbillnumber", conm2PurOrderIdEntryNo.get(conm2PurOrderIdBillId.get(billEntry.getPkValue())));
					// The lookup goes from the order entry id to the contract entry id, then to
					// that entry's sequence.
					billEntry.set("srcbillentryseq", conm2PurOrderIdEntrySeq.get(conm2PurOrderIdEntryId.get(billEntry.getPkValue())));
				}
			}
		}
		
		SaveServiceHelper.update(purOrderBills);
	}
}
