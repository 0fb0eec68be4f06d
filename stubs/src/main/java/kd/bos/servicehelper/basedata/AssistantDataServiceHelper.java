// Stand-in for the host platform's assistant data control: the same org rule as base data.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

	public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
		return BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId);
	}
}
