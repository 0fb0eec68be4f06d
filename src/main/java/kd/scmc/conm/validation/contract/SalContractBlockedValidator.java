/*
 * Stops submission of sales contracts whose ordering customer has blockedorder set, adding an
 * Error with the bill number and customer number. Bills of other entity types, and bills without a
 * customer, pass untouched.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class SalContractBlockedValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 销售合同提交校验
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			String entityName =  entity.getDataEntityType().getName();
			if ("conm_salcontract".equals(entityName)) {
				// 销售合同中的订货客户
				DynamicObject customer = entity.getDynamicObject("customer");
				if (customer == null) {
					continue;
				}
				Boolean blockedorder = customer.getBoolean("blockedorder");
				if (blockedorder) {
					String tip = String.format(
							ResManager.loadKDString(
									"合同编号“%1$s”的订货客户“%2$s”为“销售冻结”状态，不允许提交。",
									"SalContractBlockedValidator_0",
									"scmc-conm-opplugin"),
							entity.getString("billno"),customer.getString("number"));
					// One message per offending bill, and the loop goes on to the remaining bills.
					this.addMessage(extend, tip, ErrorLevel.Error);
				}
			}
		}

	}

}
