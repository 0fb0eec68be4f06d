/*
 * Checks purchase contract bills during an operation. Each group of checks runs only when its key
 * holds "true" in the operation's custom parameter string. validate first builds, once for all
 * bills, the set of invoice category ids allowed for the app's cloud. It then walks each bill,
 * skips any without org or type, and runs the head, status, operator and material checks that are
 * switched on. It ends with a payment plan and settlement org check for non-draft bills of expense
 * contract types. Material and business type records missing needed fields are reloaded through a
 * per-instance map shared across the run. Every failure becomes an Error message, and no check
 * stops the loop.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.OperatorHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.enums.StatusEnum;

/**
 * 校验器实现类 PurContractValidator<br>
 * 
 */
public class PurContractValidator extends AbstractValidator {

	/**
	 * Keys looked up in the customparameter string with MethodParameterUtil. A check group runs
	 * only when its value equals "true" ignoring case, so an absent key leaves that group off.
	 */
	public static String PARA_ISCHECKBILLHEAD = "ischeckbillhead"; //启用表头校验
	public static String PARA_ISCHECKMATERIAL = "ischeckmaterial";//启用物料明细校验
	public static String PARA_ISCHECKSTATUS = "ischeckstatus";//启用状态校验
	public static String PARA_ISCHECKUSERANDDEPT = "ischeckuseranddept";//启用操作员和采购部门（组织）校验

	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's set, or a new set when CommonUtils.isNull reports it. It then
		// adds head and entry fields read in validate so they are loaded with the bills.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("supplier");
		preparePropertys.add("type");
		preparePropertys.add("partc");
		preparePropertys.add("invoicebiztype");
		preparePropertys.add("billstatus");
		preparePropertys.add("validstatus");
		preparePropertys.add("confirmstatus");
		preparePropertys.add("operator");
		preparePropertys.add("dept");
		preparePropertys.add("operatorgroup");
		preparePropertys.add("material");
		preparePropertys.add("ecostcenter");
		preparePropertys.add("entrysettleorg");
		return preparePropertys;
	}

	// 单据临时缓存
	private Map<String, Object> tempCache = new HashMap<>();

	/**
	 * A bill with no org or no type is skipped entirely, including the expense check at the end.
	 */
	@Override
	public void validate() {
		if (getDataEntities() == null || getDataEntities().length == 0) {
			return;
		}
		// Read once, so the same string decides all four check groups for every bill.
		String customparameter = (String) this.getValidation().get("customparameter");
		// Computed before the loop so that one query covers every bill's invoice category. A null
		// result turns off the invoice category check below.
		Set<Object> invoiceBizTypeIdSet = getInvoiceBizTypeIdSet();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			DynamicObject type = bill.getDynamicObject("type");
			if (type == null) {
				continue;
			}
			String billStatus = bill.getString("billstatus");
			//表头校验
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKBILLHEAD))) {
				DynamicObject supplier = bill.getDynamicObject("supplier");
				// Per-org purchase app parameter. Only an explicit FALSE fails the check, so an
				// unset null value counts as switched on.
				Boolean operMatControl = (Boolean) AppParameterHelper.getAppParameterByFormId("scc_purchase",
						(Long) org.getPkValue(), "sccsrm");
				// Consultation needs both the supplier's collaboration flag and the org parameter.
				// A bill with no supplier skips this check.
				if (bill.getBoolean("iscollaconsult") && supplier != null
						&& (!supplier.getBoolean("issuppcolla") || Boolean.FALSE.equals(operMatControl))) {
					addMessage(dataEntity,
							ResManager.loadKDString(
									"订货供应商属性“启用采购协同”未开启，或“启用合同协同”参数未开启，不满足磋商条件，请修改后重试。",
									"PurContractValidator_0",
									"scmc-conm-opplugin"),
							ErrorLevel.Error);
				}
				//发票类别
				DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
				if (invoiceBizType != null) {
					Long invoiceBizTypeId = (Long) invoiceBizType.getPkValue();
					// Example: a category id 42 that is not among the ids returned for the app's
					// cloud yields an error naming that category's number. When the set is null
					// the check is skipped.
					if (invoiceBizTypeIdSet != null && !invoiceBizTypeIdSet.contains(invoiceBizTypeId)) {
						addMessage(dataEntity, String
								.format(ResManager.loadKDString("“%1$s”不是供应链云可用的发票类别。", "PurContractValidator_2",
										"scmc-conm-opplugin"), invoiceBizType.get("number")),
								ErrorLevel.Error);
					}
				}
			}
			//启用状态校验
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSTATUS))) {
				String validstatus = bill.getString("validstatus");
				String confirmstatus  = bill.getString("confirmstatus");
				// Rejects a validstatus of B or C while confirmstatus is unconfirmed, in
				// consultation or rejected. An empty confirmstatus passes.
				if (("B".equals(validstatus) || "C".equals(validstatus)) && !CommonUtils.isNull(confirmstatus)
						&& (confirmstatus.equals(BizConfirmStatusEnum.UNCONFIRM.getValue())
								|| confirmstatus.equals(BizConfirmStatusEnum.CONSULT.getValue())
								|| confirmstatus.equals(BizConfirmStatusEnum.REJECT.getValue()))) {
					addMessage(dataEntity,
							ResManager.loadKDString(
									"合同生效状态为已生效或已失效时，确认状态不能为待确认、磋商中、已拒绝。",
									"PurContractValidator_3",
									"scmc-conm-opplugin"),
							ErrorLevel.Error);
				}
				//协同磋商
				if (bill.get("iscollaconsult") != null && bill.getBoolean("iscollaconsult")
						&& !(StatusEnum.SAVE.getValue()).equals(billStatus)) {
					// Reached when consultation is on and billstatus differs from the draft status
					// value, including when billstatus is null.
					addMessage(dataEntity,
							ResManager.loadKDString("启用“协同磋商”后，单据状态必须为“暂存”。", "PurContractValidator_5",
									"scmc-conm-opplugin"),
							ErrorLevel.Error);
				}
			}
			//操作员和采购部门（组织）校验
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKUSERANDDEPT))) {
				DynamicObject operator = bill.getDynamicObject("operator");
				if (operator != null) {
					DynamicObject operatorUser = operator.getDynamicObject("operatorid");
					// When the org's operator group isolation parameter is a Boolean true, the
					// operator's user must belong to the bill's operator group. Any other value,
					// including null, falls back to the org-wide purchase group lookup.
					Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract",
							(Long) org.getPkValue(), "foperatorgroupisolate");
					if (operatorGroupIsolate instanceof Boolean && ((Boolean) operatorGroupIsolate).booleanValue()) {
						DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
						if (operatorGroup != null) {
							// The group as loaded may lack its entry rows, so the full
							// bd_operatorgroup record is fetched from cache.
							if (!MetadataUtils.checkProperty(operatorGroup, "entryentity")) {
								operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operatorGroup.getPkValue(),
										"bd_operatorgroup");
							}
							DynamicObjectCollection operatorEntrys = operatorGroup
									.getDynamicObjectCollection("entryentity");
							// Collects the operator keys of group entries not marked invalid. The
							// user referenced by the bill operator's operatorid must be among
							// them, and with no user the check passes.
							List<Object> operators = new ArrayList<Object>(operatorEntrys.size());
							for (DynamicObject entry : operatorEntrys) {
								DynamicObject entryOperator = entry.getDynamicObject("operator");
								if (!entry.getBoolean("invalid") && entryOperator != null) {
									operators.add(entryOperator.getPkValue());
								}
							}
							if (operatorUser != null && !operators.contains(operatorUser.getPkValue())) {
								addMessage(dataEntity,
										String.format(
												ResManager.loadKDString("“%1$s”不是当前登录用户所在的采购组内有效的采购员。",
														"PurContractValidator_7", "scmc-conm-opplugin"),
												operator.getString("operatornumber")),
										ErrorLevel.Error);
							}
						}
					} else {
						// Checked only when the operator has both a group id and a user. A null or
						// empty list of purchase-group operators for that org and user is
						// reported.
						Long operatorgrpId = operator.getLong("operatorgrpid");
						if (operatorgrpId != null && operatorUser != null) {
							List<Long> operatorByOrgAndUser = OperatorHelper.getOperatorByOrgAndUser(
									(Long) org.getPkValue(), OperatorGrpTypeEnum.PURCHASEGRP.getValue(),
									(Long) operatorUser.getPkValue());
							if (CommonUtils.isNull(operatorByOrgAndUser)) {
								addMessage(dataEntity,
										String.format(
												ResManager.loadKDString("“%1$s”不是采购组织范围内有效的采购员。",
														"PurContractValidator_8", "scmc-conm-opplugin"),
												operator.getString("operatornumber")),
										ErrorLevel.Error);
							}
						}
					}

				}
			}
			// 物料相关的校验
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKMATERIAL))) {
				// Each entry's material is a purchase record whose masterid is the master
				// material. An entry missing either one is skipped.
				DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : billentrys) {
					DynamicObject materialpurchase = entry.getDynamicObject("material");
					if (materialpurchase == null) {
						continue;
					}
					DynamicObject material = materialpurchase.getDynamicObject("masterid");
					if (material == null) {
						continue;
					}
					String materialNumber = material.getString("number");
					// If the master material lacks any of the four fields read below, it is
					// reloaded from bd_material by number with those fields through
					// getCacheDynamicObject.
					if (!MetadataUtils.checkProperty(material, "enablevmi")
							|| !MetadataUtils.checkProperty(material, "enableasset")
							|| !MetadataUtils.checkProperty(material, "farmproducts")
							|| !MetadataUtils.checkProperty(material, "serviceattribute")) {
						QFilter[] materialqFilters = { new QFilter("number", "=", materialNumber) };
						material = getCacheDynamicObject("material", "bd_material",
								"id,enablevmi,status,enable,serviceattribute,enableasset,farmproducts",
								materialqFilters, material);
					}
					// A failed reload returns null, so that entry is skipped.
					if (type == null || material == null) {
						continue;
					}
					//业务类型校验
					DynamicObject bizType = type.getDynamicObject("biztype");
					if (bizType != null) {
						// The business type is reloaded by masterid when its domain field is
						// missing. A null reload skips the type-based checks for that entry.
						if (!MetadataUtils.checkProperty(bizType, "domain")) {
							QFilter[] bizqFilters = { new QFilter("masterid", "=", bizType.getPkValue()) };
							bizType = getCacheDynamicObject("biztype", "bd_biztype", "id,number,status,enable,domain",
									bizqFilters, bizType);
						}
						if (bizType != null) {
							// Domain "6" requires the material to have enablevmi set.
							if ("6".equals(bizType.getString("domain")) && !material.getBoolean("enablevmi")) {
								addMessage(dataEntity,
										String.format(
												ResManager.loadKDString("物料“%1$s”不是可VMI物料。", "PurContractValidator_10",
														"scmc-conm-opplugin"),
												materialNumber),
										ErrorLevel.Error);
							}
							//服务属性相关
							DynamicObjectCollection materialServiceattribute = material
									.getDynamicObjectCollection("serviceattribute");
							if (materialServiceattribute != null) {
								List<Object> ids = materialServiceattribute.stream()
										.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
								// Ids collected from the material's serviceattribute rows decide
								// two checks. Number 111 passes with enableasset or one fixed id,
								// and number 113 needs another fixed id.
								if (bizType.getString("number").equals("111")) {
									Boolean enableasset = material.getBoolean("enableasset");
									if (!enableasset && !ids.contains(1194030110357899264L)) {
										addMessage(dataEntity,
												String.format(
														ResManager.loadKDString("物料编码“%1$s”不是资产类型或可资产物料。",
																"PurContractValidator_11", "scmc-conm-opplugin"),
														materialNumber),
												ErrorLevel.Error);
									}
								}
								if (bizType.getString("number").equals("113")
										&& !ids.contains(1194029878949760000L)) {
									addMessage(dataEntity,
											String.format(
													ResManager.loadKDString("物料编码“%1$s”不是费用类型物料。",
															"PurContractValidator_12", "scmc-conm-opplugin"),
													materialNumber),
											ErrorLevel.Error);
								}
							}
						}
					}
					// 业务控制
					if ("NCPCG".equals(type.getString("number")) && !material.getBoolean("farmproducts")) {
						// Contract type number NCPCG requires farmproducts on the material. This
						// runs even when the type has no business type.
						addMessage(dataEntity,
								String.format(
										ResManager.loadKDString("物料编码“%1$s”不是农产品物料。", "PurContractValidator_14",
												"scmc-conm-opplugin"),
										materialNumber),
								ErrorLevel.Error);
					}
				}

			}
			// 开启费用报销的合同类型：付款计划和第1行结算组织必录校验
			if (!StringUtils.isEmpty(billStatus) && !StatusEnum.SAVE.getValue().equals(billStatus)) {
				// Runs regardless of custom parameters. It applies to any non-empty billstatus
				// other than the draft value, when the contract type has costexpense set.
				if (type.getBoolean("costexpense")) {
					DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
					// A null payentry collection is not reported; only an empty one is.
					if (payentrys != null && payentrys.size() == 0) {
						// 采购合同【合同类型】，付款计划必录
						addMessage(dataEntity,
								String.format(
										ResManager.loadKDString("合同类型中开启费用报销，请维护付款计划。",
												"PurContractValidator_16", "scmc-conm-opplugin")),
								ErrorLevel.Error);
					}
					//第一行的结算组织
					DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
					// Only the first material row needs a settlement org, and a bill with no rows
					// gets no message.
					if(billentrys != null && !billentrys.isEmpty()) {
						DynamicObject billentry = billentrys.get(0);
						DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");
						if(entrysettleorg == null) {
							String tip = String.format(ResManager.loadKDString("请在物料明细第1行录入结算组织。", "PurContractValidator_17",
									"scmc-conm-opplugin"));
							addMessage(dataEntity, tip, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取当前应用所属云可用的发票类别ID
	 */
	private Set<Object> getInvoiceBizTypeIdSet() {
		// Returns null when there is no context or bill entity type, which turns off the invoice
		// category check.
		if (this.getValidateContext() == null || this.getValidateContext().getBillEntityType() == null) {
			return null;
		}
		// 先找出发票类别
		Set<Long> invoiceBizTypeSet = new HashSet<>(10);
		DynamicObject bill;
		// Gathers the invoice category ids used by the bills in this run so that one query covers
		// them.
		for (ExtendedDataEntity data : this.dataEntities) {
			bill = data.getDataEntity();
			DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
			if (invoiceBizType != null) {
				invoiceBizTypeSet.add((Long) invoiceBizType.getPkValue());
			}
		}
		String appId = this.getValidateContext().getBillEntityType().getAppId();
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		Set<Object> invoiceBizTypeIdSet = null;
		// With app info, the result is the subset of those ids whose mulbiz entries include the
		// app's cloud id. A null query result gives an empty set, so every bill with a category
		// fails. Without app info the method returns null.
		if (appInfo != null) {
			String bizCloudId = appInfo.getCloudId();
			QFilter qFilterCloudId = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
			QFilter qFilterPkValue = new QFilter("id", "in", invoiceBizTypeSet);
			Map<Object, DynamicObject> invoiceBizTypes = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
					"id", new QFilter[] { qFilterCloudId.and(qFilterPkValue) });
			invoiceBizTypeIdSet = invoiceBizTypes == null ? new HashSet<Object>() : invoiceBizTypes.keySet();
		}
		return invoiceBizTypeIdSet;
	}

	/**
	 * 列名取缓存对象（基础资料）
	 * 
	 * @param propName         列名
	 * @param entityName       实体
	 * @param selectProperties 选择的字段
	 * @param qFilters         过滤
	 * @param dyn              动态
	 */
	private DynamicObject getCacheDynamicObject(String propName, String entityName, String selectProperties,
			QFilter[] qFilters, DynamicObject dyn) {
		// With no current object, loads by filter and stores the result under propName_pk.
		// Otherwise it first looks up propName_ plus the object's key, e.g. material_100, and
		// queries only on a miss, so a material repeated across entries or bills is loaded once.
		if (dyn == null) {
			DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
			if (value != null) {
				tempCache.put(propName + "_" + value.getPkValue(), value);
			}
			return value;
		} else {
			DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + dyn.getPkValue());
			if (value == null) {
				value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
				if (value != null) {
					tempCache.put(propName + "_" + value.getPkValue(), value);
				}
			}
			return value;
		}
	}
}
