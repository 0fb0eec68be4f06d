/*
 * Validates reopening closed contract transaction bills when the operation key is "bizunclose".
 * Each bill whose header close status is not the closed value gets an error.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizCloseStatusEnum;

/**
 *
 * 服务端插件：【合同-交易】反关闭状态校验
 *
 */
public class BizUnCloseStatusValidator extends AbstractValidator {

	/**
	 * Description: 反关闭状态校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "bizunclose":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String closeStatus = bill.getString("closestatus");
				// 状态等于关闭才能进行反关闭操作
				if (!BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
					// Any value other than the closed enum fails here, including a missing status,
					// since equals is called on the enum value.
					addMessage(data, ResManager.loadKDString("请选择已关闭的数据进行反关闭操作。", "BizUnCloseStatusValidator_0",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				}
			}
			break;
		default:
			break;
		}

	}

}
