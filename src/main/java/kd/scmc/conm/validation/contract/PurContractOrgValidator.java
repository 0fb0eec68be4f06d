/*
 * Checks, for each purchase contract in the batch, that the requesting, receiving and settlement
 * organizations entered on detail rows belong to the organization range that an OrgHelper relation
 * lookup returns for the header organization. Each of the three checks runs only when its flag in
 * the validation's custom parameter reads "true", case ignored. Ranges are kept in a map that
 * lives for one validate call and are reused across bills and rows. A row outside a non-empty
 * range gets an error naming its row number and the organization's number.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * <h1> 验证关联组织是否对应启用的组织间关系</h1>
 * <ul>
 * <li>现有业务规则要求：1.采购合同明细页签中，当“需求组织”录入时，“需求组织”需是采购合同表头“所属组织”可用的需求组织
 * <p>2.采购合同明细页签中，当“收货组织”录入时，“收货组织”需是合同所属组织可用的交货组织
 * <p>3.采购合同明细页签中，当“结算组织”录入时，“结算组织”需是合同所属组织可用的结算组织
 * <p>4.参数控制项：需求组织、收货组织、结算组织各一个
 * <li>关键代码或逻辑实现说明：1.“组织校验”控制项为“需求组织”时，明细行“需求组织”录入时，调用组织间关系服务接口验证是否是
 * “所属组织”可用的需求组织，如果不是，添加错误信息；
 * <p>2.“组织校验”控制项为“收货组织”时，明细行“收货组织”录入时，调用组织间关系服务接口验证是否是“所属组织”可用的交货组织，
 * 如果不是，添加错误信息；
 * <p>3.“组织校验”控制项为“结算组织”时，明细行“结算组织”录入时，调用组织间关系服务接口验证是否是“所属组织”可用的结算组织，
 * 如果不是，添加错误信息
 * </ul>
 * 
 */
public class PurContractOrgValidator extends AbstractValidator {
	
	// 是否校验需求组织
	public static String PARA_ISCHECKREQORG = "ischeckreqorg";
	// 是否校验收货组织
	public static String PARA_ISCHECKRECORG = "ischeckrecorg";
	// 是否校验结算组织
	public static String PARA_ISCHECKSETTLEORG = "ischecksettleorg";
	
	/** 设置需要用到的字段 */
	@Override
	public Set<String> preparePropertys() {
		
		// Starts from the base set so its fields stay loaded; when CommonUtils.isNull reports that
		// set missing, a new one is created before the header and row organization fields are
		// added.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<>();
		}
		preparePropertys.add("org");
		preparePropertys.add("entryreqorg");
		preparePropertys.add("entrysettleorg");
		return preparePropertys;
	}
	
	@Override
	public void validate() {
		// With no entities there is nothing to check, so no parameter is read and no lookup is
		// made.
		if (getDataEntities() == null || getDataEntities().length == 0) {
			return;
		}
		
		// 1. 自定义参数
		String customparameter = (String)this.getValidation().get("customparameter");
		
		// Keyed by header organization id plus row field name, e.g. org 100 with the requesting
		// field gives "100entryreqorg"; the value is that organization's range, shared by every
		// bill and row in this batch.
		Map<String, List<Long>> cacheMap = new HashMap<>(8);
		
		for (ExtendedDataEntity data : this.dataEntities) {
			
			DynamicObject bill = data.getDataEntity();
			// 2. 采购组织
			DynamicObject org = bill.getDynamicObject("org");
			// Without a header organization there is no range to compare against, so the whole
			// bill is skipped.
			if (org == null) {
				continue;
			}
			
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Index i is kept so messages can report the 1-based row number, i + 1.
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				// 3. 是否校验需求组织的可用性
				if ("true".equalsIgnoreCase(
						MethodParameterUtil.getValue(customparameter, PurContractOrgValidator.PARA_ISCHECKREQORG))) {
					// 4. 需求组织
					DynamicObject reqOrg = entry.getDynamicObject("entryreqorg");
					if (reqOrg != null) {
						// 5. 所属组织
						String cacheKey = org.getPkValue() + "entryreqorg";
						// * 获取需求组织范围（默认自身）
						List<Long> reqOrgIds = new ArrayList<>(8);
						// On a hit the cached range is copied into the fresh list; on a miss the
						// lookup result itself is stored in the map and used.
						if (isCache(cacheMap, cacheKey)) {
							reqOrgIds.addAll(cacheMap.get(cacheKey));
						} else {
							reqOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(),
									"", "02", "fromorg");
							cacheMap.put(cacheKey, reqOrgIds);
						}
						// A null or empty range raises no error, so a row is rejected only when a
						// range exists and does not contain its organization id.
						if (reqOrgIds != null && reqOrgIds.size() > 0 && !reqOrgIds.contains(reqOrg.getPkValue())) {
							this.addMessage(data, String.format(
									ResManager.loadKDString(
											"物料明细第%1$s" + "行，“%2$s”" + "不是采购组织可用的需求组织。",
											"PurContractOrgValidator_0",
											"scmc-conm-opplugin"), i + 1, reqOrg.getString("number")), ErrorLevel.Error);
						}
					}
				}
				// 6. 是否校验收货组织的可用性
				if ("true".equalsIgnoreCase(
						MethodParameterUtil.getValue(customparameter, PurContractOrgValidator.PARA_ISCHECKRECORG))) {
					// 7. 收货组织
					DynamicObject recOrg = entry.getDynamicObject("entryinvorg");
					if (recOrg != null) {
						// 8. 所属组织
						String cacheKey = org.getPkValue() + "entryinvorg";
						// * 获取收货组织范围
						List<Long> recOrgIds = new ArrayList<>(8);
						if (isCache(cacheMap, cacheKey)) {
							recOrgIds.addAll(cacheMap.get(cacheKey));
						} else {
							// Same caching pattern as the requesting check, but under its own key
							// and with different lookup arguments, so the ranges of the three
							// checks never mix.
							recOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(),
									"02", "05", "toorg");
							cacheMap.put(cacheKey, recOrgIds);
						}
						if (recOrgIds != null && recOrgIds.size() > 0 && !recOrgIds.contains(recOrg.getPkValue())) {
							this.addMessage(data, String.format(
									ResManager.loadKDString(
											"物料明细第%1$s" + "行，“%2$s”" + "不是采购组织可用的收货组织。",
											"PurContractOrgValidator_1",
											"scmc-conm-opplugin"), i + 1, recOrg.getString("number")), ErrorLevel.Error);
						}
					}
				}
				// 9. 是否校验结算组织的可用性
				if ("true".equalsIgnoreCase(
						MethodParameterUtil.getValue(customparameter, PurContractOrgValidator.PARA_ISCHECKSETTLEORG))) {
					// 10. 结算组织
					DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
					if (settleOrg != null) {
						// 11. 所属组织
						String cacheKey = org.getPkValue() + "entrysettleorg";
						// * 获取结算组织范围
						List<Long> settleOrgIds = new ArrayList<>(8);
						if (isCache(cacheMap, cacheKey)) {
							settleOrgIds.addAll(cacheMap.get(cacheKey));
						} else {
							settleOrgIds = OrgHelper.getOrgRelationIncludeSelf((Long)org.getPkValue(),
									"02", "10", "toorg");
							cacheMap.put(cacheKey, settleOrgIds);
						}
						if (settleOrgIds != null && settleOrgIds.size() > 0 && !settleOrgIds.contains(settleOrg.getPkValue())) {
							this.addMessage(data, String.format(
									ResManager.loadKDString(
											"物料明细第%1$s" + "行，“%2$s”" + "不是采购组织可用的结算组织。",
											"PurContractOrgValidator_2",
											"scmc-conm-opplugin"), i + 1, settleOrg.getString("number")), ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
	
	private static boolean isCache(Map<String, List<Long>> map, String key) {
		return map.containsKey(key);
	}
}
