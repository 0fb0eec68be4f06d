// Stand-in for the host platform's app cache: apps are stub_app records (id, cloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "stub_app");
		return app == null ? null : new AppInfo(app.getString("cloud"));
	}
}
