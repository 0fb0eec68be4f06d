/*
 * Checks the customer fields of a contract against the customer's business functions. The ordering
 * customer must pass the function check for code "1" and not be order-blocked, and the paying,
 * settling and receiving customers must pass the checks for codes "3", "2" and "4". The receiving
 * contact must belong to the receiving customer. Each failed check adds its own error, so one bill
 * can collect several messages. preparePropertys lists these fields so they are loaded before
 * validate runs.
 */
package kd.scmc.conm.validation.contract;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.business.helper.CustomerHelper;

public class CustomerValidator extends AbstractValidator {
	
	/**
	 * 准备校验所需的字段
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		// The parent may hand back no set, so an empty one is created to keep the adds below from
		// failing.
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<>();
		}
		preparePropertys.add("org");
		// 订货客户
		preparePropertys.add("customer");
		// 付款客户
		preparePropertys.add("payingcustomer");
		// 结算客户
		preparePropertys.add("settlecustomer");
		// 收货客户
		preparePropertys.add("reccustomer");
		// 收货联系人
		preparePropertys.add("reclinkman");

		return preparePropertys;
	}

	@Override
	public void validate() {
		// With no bills there is nothing to validate.
		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {

			return;
		}
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();

			// 订货客户
			DynamicObject customer = bill.getDynamicObject("customer");
			if (customer != null) {
				// Either failing the sales-function check or being order-blocked produces the same
				// single message.
				if(!CustomerHelper.checkBizFunction(customer, "1")//销售客户标识
						|| CustomerHelper.isBlockedorder(customer)) {//销售冻结标记
					this.addMessage(extend, String.format(ResManager.loadKDString("订货客户“%1$s”已销售冻结或不是具有销售职能的客户。", "CustomerValidator_0", "scmc-conm-opplugin"), customer.getString("number")), ErrorLevel.Error);
				}
			}

			// 付款客户
			DynamicObject payCustomer = bill.getDynamicObject("payingcustomer");
			// An empty customer field is not validated; each role is checked only when it is
			// filled in.
			if (payCustomer != null) {
				boolean isPay = CustomerHelper.checkBizFunction(payCustomer, "3");//付款客户标识
				if (!isPay) {
					this.addMessage(extend,
							String.format(ResManager.loadKDString("付款客户“%1$s”不是具有付款职能的客户。", "CustomerValidator_2",
									"scmc-conm-opplugin"), payCustomer.getString("number")),
							ErrorLevel.Error);
				}
			}

			// 结算客户
			DynamicObject settleCustomer = bill.getDynamicObject("settlecustomer");
			if (settleCustomer != null) {
				boolean isSettle = CustomerHelper.checkBizFunction(settleCustomer, "2");//结算客户标识
				if (!isSettle) {
					this.addMessage(extend,
							String.format(ResManager.loadKDString("结算客户“%1$s”不具有结算职能。", "CustomerValidator_3",
									"scmc-conm-opplugin"), settleCustomer.getString("number")),
							ErrorLevel.Error);
				}
			}

			// 收货客户
			DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
			if (recCustomer != null) {
				boolean isRec = CustomerHelper.checkBizFunction(recCustomer, "4");//收货客户标识
				if (!isRec) {
					this.addMessage(extend,
							String.format(ResManager.loadKDString("收货客户“%1$s”不是具有收货职能的客户。", "CustomerValidator_4",
									"scmc-conm-opplugin"), recCustomer.getString("number")),
							ErrorLevel.Error);
				}

				// 收货联系人
				DynamicObject recLinkman = bill.getDynamicObject("reclinkman");
				// The contact is checked only when a receiving customer is set, because it is
				// compared against that customer's contacts.
				if (recLinkman != null) {
					// Membership is tested by the contact's primary key against the collection the
					// helper returns for the receiving customer.
					boolean contains = CustomerHelper.getAllLinkMans(recCustomer).contains(recLinkman.getPkValue());
					if (!contains) {
						this.addMessage(extend,
								String.format(ResManager.loadKDString("收货联系人“%1$s”不是当前收货客户的有效联系人。",
										"CustomerValidator_5", "scmc-conm-opplugin"), recLinkman.getString("contactperson")),
								ErrorLevel.Error);
					}
				}
			}
		}

	}
}
