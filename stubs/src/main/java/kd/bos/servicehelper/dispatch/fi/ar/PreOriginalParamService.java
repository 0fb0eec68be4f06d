// Replacement of the receivables app's service: each org's pre-invoicing mode is the "ar" app parameter preoriginalparam.
package kd.bos.servicehelper.dispatch.fi.ar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PreOriginalParamService {

	public Map<Long, String> getPreOriginalParam(List<Long> orgIds) {
		Map<Long, String> modes = new LinkedHashMap<>();
		for (Long orgId : orgIds) {
			Object mode = SystemParamServiceHelper.getAppParameter("ar", orgId, "preoriginalparam");
			if (mode != null) {
				modes.put(orgId, mode.toString());
			}
		}
		return modes;
	}
}
