/*
 * Finds the app that owns a form through the form's entity metadata, then returns that app's
 * system parameter for the given organization and key.
 */
package kd.scmc.conm.business.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数帮助类
 */
public class AppParameterHelper {

	/**
	 * 取表单所属应用在该组织下的参数值，未设置时返回null。
	 */
	public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
		String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
		return SystemParamServiceHelper.getAppParameter(appId, orgId, key);
	}
}
