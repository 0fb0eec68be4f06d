/*
 * Runs two passes over the bills. The first rejects purchase contracts whose supplier has the
 * purchase-hold flag set. The second applies to bills whose contract type is marked costexpense:
 * it requires a payment plan, and for the purchase-contract entity key it requires a settlement
 * organization on the first material row.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * @description 采购合同采购冻结标记校验
 */
public class PurContractBlockedValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			// 合同标识
			String entityName = entity.getDataEntityType().getName();
			// Only the first pass filters on the entity type name. The second loop checks every
			// bill that has a costexpense type.
			if (!"conm_purcontract".equals(entityName)){
				continue;
			}
			// 供应商
			DynamicObject supplier = entity.getDynamicObject("supplier");
			if (supplier != null) {
				// 采购冻结
				Boolean purchasehold = supplier.getBoolean("purchasehold");
				if(purchasehold) {
					String tip = String.format(ResManager.loadKDString("合同编号“%1$s”的订货供应商“%2$s”为“采购冻结”状态，不允许提交。", "PurContractBlockedValidator_0", "scmc-conm-opplugin"),
							entity.getString("billno"),
							supplier.getString("number"));
					this.addMessage(extend, tip, ErrorLevel.Error);
				}
			}
		}

		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			if (bill != null) {
				// 校验付款计划，如果单据类型为费用合同，付款计划不可为空
				DynamicObject type = bill.getDynamicObject("type");
				if (type != null &&  type.getBoolean("costexpense")) {
					DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
					// Only an empty list is reported; a payment plan collection that is null adds
					// no message.
					if (payentrys != null && payentrys.isEmpty()) {
						String tip = String.format(ResManager.loadKDString("请录入付款计划。", "PurContractBlockedValidator_2", "scmc-conm-opplugin"));
						this.addMessage(extend, tip, ErrorLevel.Error);
					}
					// 校验物料明细第一行结算组织
					if ("conm_purcontract".equals(entityKey)) {
						DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
						if (billentrys != null && ! billentrys.isEmpty()) {
							DynamicObject billentry = billentrys.get(0);
							DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");
							String entryChange = billentry.getString("billentrychangetype");
							// Only row 0 is examined, and it fails only when its change type is
							// UPDATE, so a first row with any other change type passes without an
							// organization.
							if (entrysettleorg == null && ChangeTypeEnum.UPDATE.getValue().equals(entryChange)) {
								String tip = String.format(ResManager.loadKDString("请在物料明细第1行录入结算组织。", "PurContractBlockedValidator_3", "scmc-conm-opplugin"));
								this.addMessage(extend, tip, ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}

}
