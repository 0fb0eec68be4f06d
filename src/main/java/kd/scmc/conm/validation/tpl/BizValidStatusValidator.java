package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizValidStatusEnum;

/**
 * 生效状态校验器
 */
public class BizValidStatusValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Only "bizvalid" is checked; other operation keys pass without messages.
		switch (this.getOperateKey()) {
			case "bizvalid":
				for (ExtendedDataEntity data : this.dataEntities) {
					DynamicObject bill = data.getDataEntity();
					/**生效状态*/
					String validStatus = bill.getString("validstatus");

					// Any status other than UNVALID, including null, is rejected.
					if (!BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
						this.addMessage(data, ResManager.loadKDString("请选择“未生效”的数据进行“生效”操作。",
								"BizValidStatusValidator_0", "scmc-conm-opplugin"), ErrorLevel.Error);
					}
				}
				break;
			default:
				break;
		}
	}
}
