/*
 * Validates undoing a cancellation on contract transaction bills when the operation key is
 * "bizuncancel". Each bill whose cancel status is not the cancelled value gets an error.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizCancelStatusEnum;

/**
*
* 服务端插件：【合同-交易】取消作废校验
*
*/
public class BizUnCancelStatusValidator extends AbstractValidator {

	/**
	 * Description: 取消作废校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "bizuncancel":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String cancelStatus = bill.getString("cancelstatus");
				// 状态等于作废才能进行取消作废操作
				if (!BizCancelStatusEnum.CANCEL.getValue().equals(cancelStatus)) {
					// Any other value fails here, including a missing status, because the
					// comparison starts from the enum value.
					addMessage(data, ResManager.loadKDString("请选择已作废的有效数据进行取消作废操作。", "BizUnCancelStatusValidator_0",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				}
			}
			break;
		default:
			break;
		}

	}

}
