/*
 * Validates the terminate operation on contract transaction bills when the operation key is
 * "bizterminate". Unlike the row validators, three conditions are checked independently: changing,
 * not yet valid, and already terminated. So a single bill can collect several reasons. These are
 * merged with the operation name by CommonUtils.getOpValidateMessage, and a non-empty result is
 * added as one error per bill.
 */
package kd.scmc.conm.validation.tpl;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 *
 * 服务端插件：【合同-交易】操作按钮【终止】校验
 */
public class BizTerminateStatusValidator extends AbstractValidator {

	/**
	 * Description: 单据交易状态校验，如果是变更中，不能终止；未生效时不能终止；已终止时不能再终止
	 *
	 */
	@Override
	public void validate() {
		String operateName = getOperationName();

		// A single list is reused for every bill; it is cleared at the end of each iteration.
		ArrayList<String> msgList = new ArrayList<>(10);
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "bizterminate":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String validStatus = bill.getString("validstatus");
				String changeStatus = bill.getString("changestatus");
				String terminateStatus = bill.getString("terminatestatus");
				// 变更状态等于“变更中”时，不能终止
				if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
					msgList.add(ResManager.loadKDString("变更状态不等于“变更中”", "BizTerminateStatusValidator_1",
							"scmc-conm-opplugin"));
				}
				if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
					// 生效状态等于“未生效”时，不能终止
					msgList.add(ResManager.loadKDString("生效状态不等于“未生效”", "BizTerminateStatusValidator_2",
							"scmc-conm-opplugin"));
				}
				if (BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)) {
					// 已终止时，不能再终止
					msgList.add(ResManager.loadKDString("终止状态为“未终止”", "BizTerminateStatusValidator_3",
							"scmc-conm-opplugin"));
				}
				// Only a non-empty combined message is reported, so a bill with no collected
				// reasons gets no message.
				String message = CommonUtils.getOpValidateMessage(operateName, msgList);
				if (StringUtils.isNotEmpty(message)) {
					addMessage(data, message, ErrorLevel.Error);
				}
				// Clearing is required, or reasons from one bill would appear in the next bill's
				// message.
				msgList.clear();
			}
			break;
		default:
			break;
		}
	}

}
