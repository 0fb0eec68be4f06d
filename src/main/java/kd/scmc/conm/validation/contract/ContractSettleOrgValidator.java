/*
 * Requires that a contract whose payment plan holds a prepayment bills all its material rows to a
 * single settlement organization. Rows whose change type is CANCEL are ignored in both entry
 * lists. preparePropertys adds the entry and field names so they are loaded before validate reads
 * them.
 */
package kd.scmc.conm.validation.contract;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.conm.enums.ChangeTypeEnum;

public class ContractSettleOrgValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billentry");
		preparePropertys.add("entrysettleorg");

		preparePropertys.add("payentry");
		preparePropertys.add("isprepay");
		preparePropertys.add("payentrychangetype");
		preparePropertys.add("billentrychangetype");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			boolean isPrePay = false;// 是否预付款
			// 付款计划是否预付款
			DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("payentry");
			if (payEntries != null && payEntries.size() > 0) {
				for (int i = 0; i < payEntries.size(); i++) {
					DynamicObject entry = payEntries.get(i);
					// The loop stops at the first prepaid row, so isPrePay ends true if any
					// non-cancelled row is prepaid. Otherwise it holds the last checked row's
					// flag, which is false.
					if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("payentrychangetype"))) {// 与付款计划相关的动态变更类型为“取消”不校验状态
						continue;
					}
					isPrePay = entry.getBoolean("isprepay");
					if (isPrePay) {
						break;
					}
				}
			}
			// 校验规则：当有一条付款计划为预付款时，物料明细的结算组织应为同一个。
			if (isPrePay) {
				// 是预付款的情况下，物料明细的结算组织必须相同
				DynamicObjectCollection materialEntries = bill.getDynamicObjectCollection("billentry");
				DynamicObject cachedSettleOrg = null;
				// With zero or one material row there is nothing to compare, so the check is
				// skipped.
				if (materialEntries != null && materialEntries.size() > 1) {
					for (int i = 0; i < materialEntries.size(); i++) {
						DynamicObject entry = materialEntries.get(i);
						if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("billentrychangetype"))) {// 与物料明细相关的动态变更类型为“取消”不校验状态
							continue;
						}
						DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
						// The first non-null organization among the non-cancelled rows becomes the
						// reference, and later rows with no organization are not compared. For
						// orgs X, X, Y the third row raises one error and the loop stops, so each
						// bill gets at most one message.
						if (cachedSettleOrg == null) {
							cachedSettleOrg = settleOrg;
						} else if (settleOrg != null
								&& cachedSettleOrg.getPkValue().equals(settleOrg.getPkValue()) == false) {
							this.addErrorMessage(data, ResManager.loadKDString("付款计划存在预付时，物料明细的结算组织必须相同，请修改。",
									"ContractSettleOrgValidator_0", "scmc-conm-opplugin"));
							break;
						}

					}
				}
			}
		}
	}
}
