/*
 * Requires a materialversion on every billentry row whose material's masterid has
 * isenablematerialversion set, adding one error per such row. Rows with no material or no masterid
 * are skipped.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 物料启用版本校验器
 */
public class ConmMaterialVersionValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// A null or empty entry collection adds no messages for that bill.
			if (null != entrys && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					DynamicObject material = entry.getDynamicObject("material");
					if (null != material) {
						DynamicObject masterid = material.getDynamicObject("masterid");
						if (null != masterid) {
							Boolean isMaterialVersion = (Boolean) masterid.get("isenablematerialversion");
							if (isMaterialVersion) {
								Object materialVersion = entry.get("materialversion");
								if (null == materialVersion) {
									// The message shows i + 1, so the first row (index 0) is
									// reported as row 1.
									this.addMessage(data, String
											.format(ResManager.loadKDString("第%s行的物料明细“物料”已启用版本管理，请录入物料版本。",
													"ConmMaterialVersionValidator_0", "scmc-conm-opplugin"), i + 1), ErrorLevel.Error);
								}
							}
						}
					}

				}

			}
		}
	}
}
