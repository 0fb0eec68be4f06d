/*
 * Answers three questions about a customer record: does its business-function text hold a code, is
 * it sales-frozen, and which of its contact rows are valid. Each public method first passes the
 * record through loadIfLacks, so a partial reference missing the property being read is replaced
 * by the full bd_customer record from cache. A null customer, before or after that reload, gives
 * false or an empty set.
 */
package kd.scmc.conm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * 客户帮助类：业务职能、销售冻结与有效联系人
 */
public class CustomerHelper {

	/**
	 * 客户的业务职能（bizfunction）是否包含该职能编码。
	 */
	public static boolean checkBizFunction(DynamicObject customer, String code) {
		customer = loadIfLacks(customer, "bizfunction");
		String bizFunction = customer == null ? null : customer.getString("bizfunction");
		// This is a plain substring test: code "2" against "1,2" gives true, and an empty code
		// matches any non-null text.
		return bizFunction != null && bizFunction.contains(code);
	}

	/**
	 * 客户是否销售冻结。
	 */
	public static boolean isBlockedorder(DynamicObject customer) {
		customer = loadIfLacks(customer, "blockedorder");
		return customer != null && customer.getBoolean("blockedorder");
	}

	/**
	 * 客户的全部有效联系人主键。
	 */
	public static Set<Long> getAllLinkMans(DynamicObject customer) {
		Set<Long> ids = new HashSet<>(8);
		customer = loadIfLacks(customer, "entry_linkman");
		if (customer == null) {
			// An empty mutable set is returned here rather than null, so callers can iterate
			// without a check.
			return ids;
		}
		for (DynamicObject linkman : customer.getDynamicObjectCollection("entry_linkman")) {
			// Rows flagged invalid are left out, and repeated keys collapse in the set.
			if (!linkman.getBoolean("invalid")) {
				ids.add((Long) linkman.getPkValue());
			}
		}
		return ids;
	}

	/**
	 * Reloads by primary key only when the property is absent. A record that already has it is
	 * returned unchanged, so its in-memory values take precedence over the stored ones.
	 */
	private static DynamicObject loadIfLacks(DynamicObject customer, String property) {
		if (customer != null && !MetadataUtils.checkProperty(customer, property)) {
			return BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), "bd_customer");
		}
		return customer;
	}
}
