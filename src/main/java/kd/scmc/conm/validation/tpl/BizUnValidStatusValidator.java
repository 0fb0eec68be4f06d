/*
 * Lets "bizunvalid" go ahead only for bills whose validstatus is VALID, adding an error for every
 * other bill. Other operation keys are not checked.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizValidStatusEnum;

/**
 * 反生效状态校验器
 */
public class BizUnValidStatusValidator extends AbstractValidator {
	@Override
	public void validate() {
		switch (this.getOperateKey()) {
			case "bizunvalid":
				for (ExtendedDataEntity data : this.dataEntities) {
					DynamicObject bill = data.getDataEntity();
					/**生效状态*/
					String validStatus = bill.getString("validstatus");

					// A null or any non-VALID status is rejected.
					if (!BizValidStatusEnum.VALID.getValue().equals(validStatus)) {
						this.addMessage(data, ResManager.loadKDString("请选择“已生效”的数据进行“反生效”操作。",
								"BizUnValidStatusValidator_0", "scmc-conm-opplugin"), ErrorLevel.Error);
					}
				}
				break;
			default:
				break;
		}
	}
}
