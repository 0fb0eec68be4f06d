// Stand-in for the supply-chain library's operator look-up: bd_operatorgroup records (org, operatorgrouptype, entryentity of operator, invalid).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperatorHelper {

	/** Keys of the valid group rows of that org and group type whose operator is the user. */
	public static List<Long> getOperatorByOrgAndUser(Long orgId, String groupType, Long userId) {
		List<Long> operatorIds = new ArrayList<>();
		for (DynamicObject group : BusinessDataServiceHelper.load("bd_operatorgroup", "entryentity", new QFilter[] {
				new QFilter("org", "=", orgId), new QFilter("operatorgrouptype", "=", groupType) })) {
			for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
				if (!row.getBoolean("invalid") && QFilter.same(row.get("operator"), userId)) {
					operatorIds.add(row.getLong("id"));
				}
			}
		}
		return operatorIds;
	}
}
