// Stand-in for the host platform's link tracker: links are stub_link records (entity, entry, billid, entryid, srcentity, srcentry, srcbillid, srcentryid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

	public static List<BFRow> loadSourceRowIds(String entity, String entry, Long[] entryIds) {
		List<BFRow> rows = new ArrayList<>();
		for (DynamicObject link : DataStore.load("stub_link", new QFilter[] { new QFilter("entity", "=", entity),
				new QFilter("entry", "=", entry), new QFilter("entryid", "in", entryIds) })) {
			rows.add(new BFRow(rowId(link, ""), rowId(link, "src")));
		}
		return rows;
	}

	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entry, Long[] billIds) {
		List<BFRowLinkDownNode> nodes = new ArrayList<>();
		QFilter entryFilter = entry.isEmpty() ? null : new QFilter("srcentry", "=", entry);
		for (DynamicObject link : DataStore.load("stub_link", new QFilter[] { new QFilter("srcentity", "=", entity),
				entryFilter, new QFilter("srcbillid", "in", billIds) })) {
			// Each node is empty, one per matching link, unlike the platform, whose nodes carry
			// the linked rows.
			nodes.add(new BFRowLinkDownNode());
		}
		return nodes;
	}

	private static BFRowId rowId(DynamicObject link, String side) {
		String entity = link.getString(side + "entity");
		return new BFRowId(ConvertMetaServiceHelper.loadTableDefine(entity, link.getString(side + "entry")).getTableId(),
				link.getLong(side + "billid"), link.getLong(side + "entryid"));
	}
}
