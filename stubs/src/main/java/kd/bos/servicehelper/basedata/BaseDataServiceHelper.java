// Stand-in for the host platform's base data control: an org may use records assigned to it and unassigned ones.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		return new QFilter("useorg", "=", orgId).or(QFilter.isNull("useorg"));
	}
}
