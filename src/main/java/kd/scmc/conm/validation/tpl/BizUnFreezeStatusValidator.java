/*
 * Validates unfreezing contract transaction bills when the operation key is "bizunfreeze". Each
 * bill whose freeze status is not the frozen value gets an error.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizFreezeStatusEnum;

/**
*
* 服务端插件：【合同-交易】解冻校验
*
*/
public class BizUnFreezeStatusValidator extends AbstractValidator {

	/**
	 * Description: 解冻校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "bizunfreeze":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String freezeStatus = bill.getString("freezestatus");
				// 状态等于冻结才能进行解冻操作
				if (!BizFreezeStatusEnum.FREEZE.getValue().equals(freezeStatus)) {
					// Any value other than the frozen enum fails here, including a missing status,
					// because equals is called on the enum value.
					addMessage(data, ResManager.loadKDString("请选择已冻结的有效数据进行解冻操作。", "BizUnFreezeStatusValidator_0",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				}
			}
			break;
		default:
			break;
		}

	}

}
