// Stand-in for the supply-chain library's org relations: bos_org_relation records (fromorg, fromviewtype, toorg, toviewtype).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

	/**
	 * The org itself, then the orgs it relates to ("toorg") or that relate to it ("fromorg"), for
	 * the given view types; an empty view type matches any.
	 */
	public static List<Long> getOrgRelationIncludeSelf(Long orgId, String fromViewType, String toViewType,
			String direction) {
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		String other = "toorg".equals(direction) ? "toorg" : "fromorg";
		String self = "toorg".equals(direction) ? "fromorg" : "toorg";
		for (DynamicObject relation : BusinessDataServiceHelper.load("bos_org_relation", other, new QFilter[] {
				new QFilter(self, "=", orgId), viewType("fromviewtype", fromViewType), viewType("toviewtype", toViewType) })) {
			orgIds.add(relation.getLong(other));
		}
		return orgIds;
	}

	private static QFilter viewType(String field, String viewType) {
		return viewType == null || viewType.isEmpty() ? null : new QFilter(field, "=", viewType);
	}
}
