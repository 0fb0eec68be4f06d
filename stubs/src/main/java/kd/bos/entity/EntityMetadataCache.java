// Stand-in for the host platform's metadata cache: a form's app comes from its stub_form record.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String formId) {
		DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, "stub_form");
		return new MainEntityType(formId, form == null ? null : form.getString("app"));
	}
}
