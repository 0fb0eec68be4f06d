/*
 * Requires that a purchase contract with overpayment not allowed uses a contract type whose
 * execution control is AMOUNT_QTY_PRICE, and otherwise adds an error. preparePropertys ensures
 * both fields are loaded before validation.
 */
package kd.scmc.conm.validation.contract;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.conm.enums.ExcuteControlEnum;

public class PurContractAllowOverPayValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("isallowoverpay");
		preparePropertys.add("type");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();

			boolean isAllowOverPay = bill.getBoolean("isallowoverpay");
			// When overpayment is allowed, the contract type is not checked at all.
			if (!isAllowOverPay) {// 按履约支付为“否”时，合同类型合同控制须为“总金额、数量、单价”。
				// 合同类型合同控制是否为M&N&P
				DynamicObject conmType = bill.getDynamicObject("type");
				// A bill with no type has no control, so it gets the message too.
				String excutecontrol = conmType == null ? null : conmType.getString("excutecontrol");
				// Calling equals on the enum value means a null control value simply fails the
				// match instead of throwing.
				if (!ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(excutecontrol)) {
					this.addErrorMessage(data, ResManager.loadKDString(
							"合同类型的合同控制不是“总金额、数量、单价”时，按履约支付需修改为“是”。", "PurContractAllowOverPayValidator_0",
							"scmc-conm-opplugin"));
				}
			}
		}

	}

}
