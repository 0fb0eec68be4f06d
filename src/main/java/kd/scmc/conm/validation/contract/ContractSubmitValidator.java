/*
 * Checks that a renewed purchase or sales contract starts after the contract it renews ends. A
 * first pass collects the framenum of every bill flagged isrenew, which is looked up as the
 * original contract's billno. A single query loads those originals' date ranges into a map keyed
 * by billno. A second pass compares each renewed bill's start date with its original's end date.
 */
package kd.scmc.conm.validation.contract;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ContractSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		Set<String> billNoSet = new HashSet<>();
		// After the loop this holds the entity type name of the last bill seen, and that name
		// decides which table the originals are queried from.
		String entityName = null;
		// 找出所有续签的合同合同编号
		for (ExtendedDataEntity extend : dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			entityName = bill.getDataEntityType().getName();
			if ("conm_purcontract".equals(entityName) || "conm_salcontract".equals(entityName)) {
				boolean isRenew = bill.getBoolean("isrenew");
				String frameNum = bill.getString("framenum");
				if (isRenew) {
					billNoSet.add(frameNum);
				}
			}
		}
		// 查询出所有原合同，存放在map中
		if (StringUtils.isNotEmpty(entityName)) {
			DynamicObjectCollection srcContracts = QueryServiceHelper.query(entityName, "id,billno,biztimebegin,biztimeend", new QFilter("billno", "in", billNoSet).toArray());
			if (srcContracts != null && srcContracts.size() > 0) {
				Map<String, Map<String, Date>> map = new HashMap<>();
				for (DynamicObject srcContract : srcContracts) {
					Map<String, Date> dateMap = new HashMap<>();
					dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
					dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
					// If two originals share a billno, the later row overwrites the earlier one in
					// the map.
					map.put(srcContract.getString("billno"), dateMap);
				}
				// 循环所有续签合同，与原合同的时间对比
				for (ExtendedDataEntity extend : dataEntities) {
					DynamicObject bill = extend.getDataEntity();
					Date bizTimeBegin = bill.getDate("biztimebegin");
					Date bizTimeEnd = bill.getDate("biztimeend");
					Map<String, Date> dateMap = map.get(bill.getString("framenum"));
					// Bills that are not renewals, or whose original was not found, are skipped
					// here.
					if (dateMap != null && bill.getBoolean("isrenew")) {
						Date srcBizTimeBegin = dateMap.get("srcbiztimebegin");
						Date srcBizTimeEnd = dateMap.get("srcbiztimeend");
						// 续签合同开始时间不晚于原合同截止时间时报错
						if (bizTimeBegin != null && bizTimeEnd != null && srcBizTimeBegin != null && srcBizTimeEnd != null && (bizTimeBegin.compareTo(srcBizTimeEnd)) <= 0) {
							String tip = String.format(ResManager.loadKDString("请修改续签合同的起始日期，使其晚于原合同的截止日期。", "ContractRenewValidator_0", "scmc-conm-opplugin"));
							addMessage(extend, tip, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

}
