// Stand-in for the host platform's app parameters: stub_appparam records (app, org - absent for app-wide -, key, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

	/** The value of an app's parameter for an org, or app-wide when the org is null; null when unset. */
	public static Object getAppParameter(String appId, Long orgId, String key) {
		QFilter org = orgId == null ? QFilter.isNull("org") : new QFilter("org", "=", orgId);
		DynamicObject param = BusinessDataServiceHelper.loadSingle("stub_appparam", "value",
				new QFilter[] { new QFilter("app", "=", appId), org, new QFilter("key", "=", key) });
		return param == null ? null : param.get("value");
	}
}
