/*
 * Validates purchase and sale contract bills and attaches an error message to a bill for each rule
 * it breaks, so one bill can collect several errors. validate walks the data entities and skips
 * any bill without an org or contract type. It then runs up to five groups of checks: header,
 * statuses, material lines, terms and payment plan. Each group runs only when its flag in the
 * validation's custom parameter string is "true". Reference checks compare the bill's selected
 * records with IDs loaded through BusinessDataServiceHelper's cache. The private helpers keep
 * loaded records and org-scoped filters in tempCache, so later bills of the same org reuse them.
 */
package kd.scmc.conm.validation.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;

/**
 * @Description 合同单据校验.
 */
public class BillContractValidator extends AbstractValidator {

	/**
	 * Per-instance memo shared by every bill in the loop and by all three helpers. It holds three
	 * key shapes: propName_pk for single records, orgPk_propNameqFilter for base-data filters, and
	 * orgPk_group_qFilter for the assistant-data filter.
	 */
	private Map<String, Object> tempCache = new HashMap<>();
	/**
	 * Keys looked up in the validation's customparameter string by MethodParameterUtil.getValue. A
	 * check group runs only when its key's value equals "true", ignoring case, so a missing or
	 * other value turns that group off.
	 */
	public static String PARA_ISCHECKBILLHEAD = "ischeckbillhead";
	public static String PARA_ISCHECKSTATUS = "ischeckstatus";
	public static String PARA_ISCHECKMATERIAL = "ischeckmaterial";
	public static String PARA_ISCHECKTERM = "ischeckterm";
	public static String PARA_ISCHECKPAYENTRY = "ischeckpayentry";

	/**
	 * 获取需要参与校验的实体属性.
	 */
	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's property set and adds the header, entry and sub-entry fields
		// the checks read, so they are loaded on the data entities; a null parent result is
		// replaced with a fresh set.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>(16);
		}
		preparePropertys.add("org");
		preparePropertys.add("type");
		preparePropertys.add("billtype");
		preparePropertys.add("category");
		preparePropertys.add("template");
		preparePropertys.add("bizmode");
		preparePropertys.add("suitscope");
		preparePropertys.add("templateversion");
		preparePropertys.add("biztimeend");
		preparePropertys.add("biztime");
		preparePropertys.add("biztimebegin");
		preparePropertys.add("contparties");
		preparePropertys.add("suitentry");
		preparePropertys.add("suitorg");
		preparePropertys.add("billstatus");
		preparePropertys.add("validstatus");
		preparePropertys.add("signstatus");
		preparePropertys.add("reviewstatus");
		preparePropertys.add("filingstatus");
		preparePropertys.add("taxrateid");
		preparePropertys.add("qty");
		preparePropertys.add("price");
		preparePropertys.add("priceandtax");
		preparePropertys.add("project");
		preparePropertys.add("totalallamount");
		preparePropertys.add("term");
		preparePropertys.add("payentry");
		preparePropertys.add("timeunit");
		preparePropertys.add("payname");
		preparePropertys.add("entrynum");
		preparePropertys.add("partc");
		return preparePropertys;

	}

	/**
	 * 校验错误的实体.
	 */
	@Override
	public void validate() {
		// With no bills there is nothing to check, and no parameters or caches are touched.
		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
			return;
		}
		// 从自定义参数中获取是否需要校验参数
		String customparameter = (String) getValidation().get("customparameter");

		// The custom parameter string is read once and applies to every bill in this pass.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {

			DynamicObject bill = dataEntity.getDataEntity();
			if (bill == null) {
				continue;
			}

			// billName is only a label put into messages; it stays empty for any form other than
			// the purchase or sale contract.
			String billName = "";
			if ("conm_purcontract".equals(bill.getDataEntityType().getName()))
				billName = ResManager.loadKDString("采购", "BillContractValidator_26",
						"scmc-conm-opplugin");
			if ("conm_salcontract".equals(bill.getDataEntityType().getName()))
				billName = ResManager.loadKDString("销售", "BillContractValidator_27",
						"scmc-conm-opplugin");
			// 组织不能为空
			DynamicObject org = bill.getDynamicObject("org");
			// A bill without an org or contract type gets no message at all and skips every group,
			// because later checks build filters and read flags from these two objects.
			if (org == null)
				continue;

			// 合同类型 不能为空
			DynamicObject type = bill.getDynamicObject("type");
			if (type == null)
				continue;
			
			// Header group: bill type, category, template, option values, dates, contract party
			// and applicable orgs.
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKBILLHEAD))) {

				// 单据类型
				String formId = bill.getDataEntityType().getName();
				DynamicObject billType = bill.getDynamicObject("billtype");
				if (billType != null) {
					QFilter[] qFilters = new QFilter[1];
					// The bill type is looked up by its masterid and cached under the key
					// "billtype" plus the bill's bill-type primary key.
					qFilters[0] = new QFilter("masterid", "=", billType.get("masterid"));
					DynamicObject dbBillType = this.getCacheDynamicObject("billtype", "bos_billtype", "number,billformid",
							qFilters, billType);
					// Because && binds tighter than ||, this reads: record not found, or the
					// record has a bound form whose number differs from this bill's form name. A
					// found bill type with no bound form passes.
					if (dbBillType == null || dbBillType.getDynamicObject("billformid") != null
							&& !dbBillType.getDynamicObject("billformid").getString("number").equals(formId))
						this.addMessage(dataEntity, String.format(
								ResManager.loadKDString("单据类型“%1$s”不是%2$s合同可用的单据类型。",
										"BillContractValidator_0", "scmc-conm-opplugin"),
								billType.getString("number"), billName), ErrorLevel.Error);
				} else {
					this.addMessage(dataEntity, ResManager.loadKDString("单据类型不能为空。",
							"BillContractValidator_28", "scmc-conm-opplugin"), ErrorLevel.Error);
				}

				// 合同类型
				DynamicObject category = bill.getDynamicObject("category");
				if (category != null) {
					QFilter[] typeqFilters = new QFilter[2];
					// Valid types are the enabled conm_type records whose category is the bill's
					// category; an empty result makes every type fail.
					typeqFilters[0] = new QFilter("contcategory", "=", category.getPkValue());
					typeqFilters[1] = new QFilter("enable", "=", "1");
					List typeIDs = this.getDynamicObjectIDs("conm_type", "number,id", typeqFilters);
					if (typeIDs == null || !typeIDs.contains(type.getPkValue()))
						this.addMessage(dataEntity,
								ResManager.loadKDString("合同类型与合同种类不匹配。", "BillContractValidator_1",
										"scmc-conm-opplugin"),
								ErrorLevel.Error);
				}

				// 模板
				DynamicObject template = bill.getDynamicObject("template");
				if (template != null) {

					// 合同类型
					QFilter[] templateFilters = new QFilter[1];
					// Templates valid for the bill are those whose contype is the bill's contract
					// type.
					templateFilters[0] = new QFilter("contype", "=", type.getPkValue());
					List templateIDs = this.getDynamicObjectIDs("conm_template", "number,id", templateFilters);
					if (templateIDs == null || !templateIDs.contains(template.getPkValue()))
						this.addMessage(dataEntity,
								ResManager.loadKDString("合同模版未在合同类型关联的合同模版范围内。", "BillContractValidator_2",
										"scmc-conm-opplugin"),
								ErrorLevel.Error);

					// 模板适用单据与单据类型一致
					DynamicObject contentity = template.getDynamicObject("contentity");
					if (contentity != null && !contentity.getString("number").equals(bill.getDataEntityType().getName()))
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("模版适用单据不是%1$s合同。",
										"BillContractValidator_3", "scmc-conm-opplugin"), billName),
								ErrorLevel.Error);

					// 模板版本
					DynamicObjectCollection attachmententrys = template.getDynamicObjectCollection("attachmententry");
					// Collects the version strings from the template's attachment entries; a bill
					// template version is accepted only if its version string is in this list, and
					// with no attachment entries any chosen version fails.
					List<String> entryNumList = new ArrayList<>();
					for (DynamicObject attachmententry : attachmententrys) {
						entryNumList.add(attachmententry.getString("version"));
					}
					DynamicObject templateversion = bill.getDynamicObject("templateversion");
					if (templateversion != null && !entryNumList.contains(templateversion.getString("version")))
						this.addMessage(dataEntity,
								ResManager.loadKDString("模版版本不在合同模版的版本范围内。", "BillContractValidator_4",
										"scmc-conm-opplugin"),
								ErrorLevel.Error);
				}

				// 有效选项值
				List<String> dataList = new ArrayList<>(3);
				// "A", "B" and "C" are the only accepted codes, and the same list serves both the
				// business mode and the applicable-org scope.
				dataList.add("A");
				dataList.add("B");
				dataList.add("C");

				// 业务模式
				String bizMode = bill.getString("bizmode");
				if (!dataList.contains(bizMode))
					this.addMessage(dataEntity,
							String.format(ResManager.loadKDString("业务模式“%1$s”不是有效的业务模式值。",
									"BillContractValidator_5", "scmc-conm-opplugin"), bizMode),
							ErrorLevel.Error);

				// 适用组织范围
				String suitscope = bill.getString("suitscope");
				// An empty scope is accepted here, while any other value outside A, B and C is
				// rejected.
				if (!"".equals(suitscope) && !dataList.contains(suitscope))
					this.addMessage(dataEntity,
							String.format(ResManager.loadKDString("适用组织范围“%1$s”不在有效适用组织范围内。",
									"BillContractValidator_6", "scmc-conm-opplugin"), suitscope),
							ErrorLevel.Error);

				Date biztimeend = bill.getDate("biztimeend");
				Date biztime = bill.getDate("biztime");
				Date biztimebegin = bill.getDate("biztimebegin");
				// Date order is checked only when all three dates are present. For example, an end
				// date of the 5th against a begin date of the 10th raises the first message, and
				// equal dates pass both checks.
				if (biztime != null && biztimeend != null && biztimebegin != null) {
					if (biztimeend.compareTo(biztimebegin) < 0)
						this.addMessage(dataEntity,
								ResManager.loadKDString("截止日期必须大于等于起始日期。", "BillContractValidator_7",
										"scmc-conm-opplugin"),
								ErrorLevel.Error);

					if (biztimeend.compareTo(biztime) < 0)
						this.addMessage(dataEntity,
								ResManager.loadKDString("截止日期必须大于等于签订日期。", "BillContractValidator_8",
										"scmc-conm-opplugin"),
								ErrorLevel.Error);
				}

				// 合同主体
				DynamicObject contparties = bill.getDynamicObject("contparties");
				if (contparties != null) {
					QFilter[] qFilters = new QFilter[2];
					qFilters[0] = new QFilter("masterid", "=", contparties.getPkValue());
					qFilters[1] = new QFilter("org", "=", org.getPkValue());
					// The cache key includes the org's primary key, so the same contract party
					// looked up for another org is loaded again under that org's filter instead of
					// reusing a result.
					DynamicObject contpartiesDyn = this.getCacheDynamicObject("contparties_" + org.getPkValue(), "conm_contparties",
							"number", qFilters, contparties);
					if (contpartiesDyn == null)
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("合同主体“%1$s”不在%2$s组织权限范围内。",
										"BillContractValidator_9", "scmc-conm-opplugin"), contparties.getString("number"),
										billName),
								ErrorLevel.Error);
				}

				DynamicObjectCollection suitentrys = bill.getDynamicObjectCollection("suitentry");
				// For a submitted or audited bill whose scope is the chosen-org value, at least
				// one applicable-org entry is required.
				if ((StatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))
						|| StatusEnum.AUDIT.getValue().equals(bill.getString("billstatus")))
						&& suitentrys.size() == 0 && ContractSuitScopeEnum.CHOSENORG.getValue().equals(bill.getString("suitscope"))) {
					this.addMessage(dataEntity,
							ResManager.loadKDString(
									"当适用组织范围为指定组织时，适用组织范围分录不可为空，请填写组织编码。",
									"BillContractValidator_29", "scmc-conm-opplugin"),
							ErrorLevel.Error);
				}
				if (suitentrys.size() > 0) {
					QFilter qFilter = null;
					// The org function filter depends on the form: purchase contracts need
					// purchasing orgs and sale contracts need sales orgs.
					if ("conm_purcontract".equals(bill.getDataEntityType().getName())) {
						qFilter = new QFilter("fispurchase", "=", Boolean.TRUE);
					}
					if ("conm_salcontract".equals(bill.getDataEntityType().getName())) {
						qFilter = new QFilter("fissale", "=", Boolean.TRUE);
					}
					// The enabled orgs with that function are loaded once per bill and keyed by
					// primary key, so each entry's org is checked with a map lookup.
					Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org",
							new QFilter[] { new QFilter("enable", "=", "1"), qFilter });
					// 适用组织范围
					for (DynamicObject suitentry : suitentrys) {
						DynamicObject suitOrg = suitentry.getDynamicObject("suitorg");
						if (suitOrg != null && (orgs == null || !(orgs.containsKey(suitOrg.getPkValue()))))
							this.addMessage(dataEntity,
									String.format(ResManager.loadKDString("组织“%1$s”不具备%2$s职能。",
											"BillContractValidator_10", "scmc-conm-opplugin"),
											suitOrg.getString("number"), billName),
									ErrorLevel.Error);
					}
				}
			}

			// Status group: cross-checks the bill, effective, review, sign and filing statuses
			// against each other and against the contract type's feature switches.
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSTATUS))) {

				// 单据状态
				String billStatus = bill.getString("billstatus");

				// 生效状态
				String validstatus = bill.getString("validstatus");

				// 评审状态
				String reviewstatus = bill.getString("reviewstatus");
				// 签章状态
				String signstatus = bill.getString("signstatus");
				// 归档状态
				String filingstatus = bill.getString("filingstatus");

				// 合同生效状态为已生效或已失效时，校验单据状态、评审状态、签章状态
				if ("B".equals(validstatus) || "C".equals(validstatus)) {
					// Example: validstatus "B" with a bill status other than the audit value adds
					// message 11, whatever the review and sign statuses are.
					if (!StatusEnum.AUDIT.getValue().equals(billStatus))
						this.addMessage(dataEntity,
								ResManager.loadKDString("合同生效状态为“已生效”或“已失效”时，单据状态不为“已审核”。",
										"BillContractValidator_11", "scmc-conm-opplugin"),
								ErrorLevel.Error);

					// A null or empty review or sign status is not checked here; only the listed
					// in-progress values are rejected.
					if (!CommonUtils.isNull(reviewstatus)
							&& (reviewstatus.equals(BizReviewStatusEnum.UNREVIEW.getValue())
									|| reviewstatus.equals(BizReviewStatusEnum.INREVIEW.getValue())
									|| reviewstatus.equals(BizReviewStatusEnum.NOPASS.getValue())))
						this.addMessage(dataEntity,
								ResManager.loadKDString("合同生效状态为已生效或已失效时，评审状态不能为未评审、评审中、不通过。",
										"BillContractValidator_12", "scmc-conm-opplugin"),
								ErrorLevel.Error);

					if (!CommonUtils.isNull(signstatus)
							&& (signstatus.equals(BizSignStatusEnum.UNSIGN.getValue())
									|| signstatus.equals(BizSignStatusEnum.UPLOADFINISH.getValue())
									|| signstatus.equals(BizSignStatusEnum.PARTASIGN.getValue())
									|| signstatus.equals(BizSignStatusEnum.PARTBSIGN.getValue())))
						this.addMessage(dataEntity,
								ResManager.loadKDString(
										"合同生效状态为“已生效”或“已失效”时，签章状态不能为“未签章”、“上传完成”、“甲方已签”、“乙方已签”。",
										"BillContractValidator_13", "scmc-conm-opplugin"),
								ErrorLevel.Error);
				}

				// 5.合同类型  评审 = true,评审状态 不能为 未启用
				if (type.getBoolean("activereview")
						&& BizReviewStatusEnum.INACTIVE.getValue().equals(reviewstatus))
					this.addMessage(dataEntity,
							ResManager.loadKDString("合同类型启用“合同评审”后，评审状态不能为“未启用”。",
									"BillContractValidator_14", "scmc-conm-opplugin"),
							ErrorLevel.Error);

				// 6.合同类型  签订 = true,签章状态 不能为 未启用
				if (type.getBoolean("activesign")
						&& BizSignStatusEnum.INACTIVE.getValue().equals(signstatus))
					this.addMessage(dataEntity,
							ResManager.loadKDString("合同类型启用签章后，签章状态不能为“未启用”。",
									"BillContractValidator_15", "scmc-conm-opplugin"),
							ErrorLevel.Error);

				// 7.合同类型  归档 = true,归档状态 不能为 未启用
				if (type.getBoolean("activearchive")
						&& FilingStatusEnum.INACTIVE.getValue().equals(filingstatus)) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("合同类型启用“归档”后，归档状态不能为“未启用”。",
									"BillContractValidator_16", "scmc-conm-opplugin"),
							ErrorLevel.Error);

				}

				// When validstatus is "A", the contract type enables signing and the bill is not
				// an electronic signature, sign statuses that show signing already under way or
				// switched off are rejected.
				if ("A".equals(validstatus)) {
					// 8.生效状态为未生效，合同类型启用签章且非电子签章时，签章状态不能为上传完成、甲方已签、乙方已签、未启用
					if (type.getBoolean("activesign") && !bill.getBoolean("iselecsignature")) {

						if (signstatus.equals(BizSignStatusEnum.UPLOADFINISH.getValue())
								|| signstatus.equals(BizSignStatusEnum.PARTASIGN.getValue())
								|| signstatus.equals(BizSignStatusEnum.PARTBSIGN.getValue())
								|| signstatus.equals(BizSignStatusEnum.INACTIVE.getValue())) {
							this.addMessage(dataEntity,
									ResManager.loadKDString(
											"生效状态为“未生效”，合同类型的启用签章为“是”，是否电子签章为“否”时，签章状态不能为“上传完成”、“甲方已签”、“乙方已签”、“未启用”。",
											"BillContractValidator_38", "scmc-conm-opplugin"),
									ErrorLevel.Error);
						}
					}
				}

			}

			// Material group: requires entries for some bills, then checks each entry's tax rate
			// and required quantity or price against the contract type's execution control.
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKMATERIAL))) {
				String contCtrl = type.getString("excutecontrol");

				// The empty-entry check applies only to submitted or audited bills; saved bills
				// may have no entries.
				if (StatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))
						|| StatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
					// 非框架合同或控制方式涉及数量、单价时，物料明细不能为空
					String conmprop = bill.getString("conmprop");
					// Entries are required unless the bill is "A" and the control mode involves
					// neither quantity nor price. For example, a bill of "A" with an amount-only
					// control may have no entries, while any bill with conmprop null must have
					// them.
					if (conmprop == null
							|| !"A".equals(conmprop) // 非框架合同
							|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.QTY.getValue().equals(contCtrl)
							|| ExcuteControlEnum.PRICE.getValue().equals(contCtrl)) {
						// 物料明细不能为空
						DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
						if (entrys.size() == 0)
							this.addMessage(dataEntity,
									ResManager.loadKDString("请填写“物料明细”。", "BillContractValidator_37",
											"scmc-conm-opplugin"),
									ErrorLevel.Error);
					}
				}
				DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
				// The tax-rate base-data filter is built for the bill's org and cached, so all
				// bills of one org share one filter object.
				QFilter taxrateidFilter = this.getQFilter(org, "taxrateid", "bd_taxrate");

				List taxrateIDs = this.getDynamicObjectIDs("bd_taxrate", "id,number,activedate,expdate",
						new QFilter[] { taxrateidFilter });
				for (DynamicObject entry : billentrys) {
					DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
					Date bizTime = bill.getDate("biztime");
					if (taxrateid != null && bizTime != null) {

						Date activedate = taxrateid.getDate("activedate");
						Date expdate = taxrateid.getDate("expdate");
						// A tax rate fails if it is not among the org's allowed rates, takes
						// effect after the signing date, or expires before it. For example,
						// activedate on the 10th and biztime on the 5th fails, while an expiry
						// equal to biztime passes. Rates are checked only when both the rate and
						// biztime are set.
						if (taxrateIDs == null || !taxrateIDs.contains(taxrateid.getPkValue())
								|| activedate != null && activedate.compareTo(bizTime) > 0
								|| expdate != null && expdate.compareTo(bizTime) < 0) {
							this.addMessage(dataEntity,
									String.format(
											ResManager.loadKDString(
													"税率编码“%1$s”未分配给%2$s组织编码“%3$s”使用或签订日期未在其有效期范围内。",

													"BillContractValidator_17", "scmc-conm-opplugin"),
											taxrateid.getString("number"), billName, org.getString("number")),
									ErrorLevel.Error);
						}
					}
					BigDecimal qty = entry.getBigDecimal("qty");
					BigDecimal price = entry.getBigDecimal("price");
					BigDecimal priceandtax = entry.getBigDecimal("priceandtax");
					// 合同控制方式包含数量控制时，数量必须填写
					if ((ExcuteControlEnum.QTY.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) && qty != null
							&& BigDecimal.ZERO.compareTo(qty) == 0)
						this.addMessage(
								dataEntity,
								String.format(
										ResManager.loadKDString("合同控制方式包含“数量”控制时，数量字段必须填写。",
												"BillContractValidator_19", "scmc-conm-opplugin")),
								ErrorLevel.Error);

					// The istax flag decides which price is required: the tax-inclusive price when
					// the bill is taxed, otherwise the plain price.
					if ((ExcuteControlEnum.PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) && bill.getBoolean("istax")
							&& priceandtax != null && priceandtax.compareTo(BigDecimal.ZERO) == 0) {
						this.addMessage(dataEntity,
								String.format(
										ResManager.loadKDString("合同控制方式包含“单价”控制时，含税单价必须填写。",
												"BillContractValidator_20", "scmc-conm-opplugin")),
								ErrorLevel.Error);
					}

					if ((ExcuteControlEnum.PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
							|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) && !bill.getBoolean("istax")
							&& price != null && price.compareTo(BigDecimal.ZERO) == 0) {
						this.addMessage(dataEntity,
								String.format(
										ResManager.loadKDString("合同控制方式包含“单价”控制时，单价必须填写。",
												"BillContractValidator_21", "scmc-conm-opplugin")),
								ErrorLevel.Error);
					}
				}

				// 控制方式包含金额控制时，“价税合计”字段必填。
				BigDecimal totalallamount = bill.getBigDecimal("totalallamount");
				// Amount-based control modes require a non-zero bill total. This runs once per
				// bill, after the entry loop and whatever the bill status.
				if ((ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl) ||
						ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
						|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
						|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))
						&& totalallamount != null && totalallamount.compareTo(BigDecimal.ZERO) == 0) {
					this.addMessage(dataEntity,
							String.format(ResManager.loadKDString("合同类型控制方式包含“总金额”控制时，价税合计必须填写。",
									"BillContractValidator_22", "scmc-conm-opplugin")),
							ErrorLevel.Error);
				}
			}

			// Terms group: each selected term must belong to the bill's org or carry the
			// ctrlstrategy value "5", which is accepted for any org.
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKTERM))) {

				// 合同条款
				DynamicObjectCollection termentrys = bill.getDynamicObjectCollection("termentry");
				// The two conditions are joined with or(), so a term matching either one is
				// loaded.
				QFilter ctrlstrategy = new QFilter("ctrlstrategy", "=", "5");
				QFilter qFilter = new QFilter("org", "=", org.getPkValue()).or(ctrlstrategy);

				List termIDs = this.getDynamicObjectIDs("conm_term", "id,status,enable", new QFilter[] { qFilter });
				for (DynamicObject termentry : termentrys) {
					DynamicObject term = termentry.getDynamicObject("term");
					if (term != null && (termIDs == null || !termIDs.contains(term.getPkValue())))
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("合同条款“%1$s”不在%2$s组织管控权限范围内。",
										"BillContractValidator_23", "scmc-conm-opplugin"), term.getString("number"),
										billName),
								ErrorLevel.Error);
				}
			}

			// Payment-plan group: checks each payment entry's time unit code and payment name.
			if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKPAYENTRY))) {

				// 付款计划
				DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
				// 时间单位有效选项值
				List<String> dataList = new ArrayList<>(3);
				dataList.add("A");
				dataList.add("B");
				dataList.add("C");
				// The assistant-data filter for the fixed group ID is cached per org. Its key
				// format differs from getQFilter's, so the two kinds of filter cannot collide in
				// tempCache.
				QFilter assistantDataFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + "577354375991666688" + "_" + "qFilter");
				if (assistantDataFilter == null) {
					assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(577354375991666688L, (Long) org.getPkValue());
					tempCache.put(org.getPkValue() + "_" + "577354375991666688" + "_" + "qFilter", assistantDataFilter);
				}
				// Payment names are accepted only when they are enabled, belong to that group and
				// pass the org's assistant-data filter.
				List payNameIDs = this.getDynamicObjectIDs("bos_assistantdata_detail", "id,number,enable,name,group,ctrlstrategy",
						new QFilter[] { assistantDataFilter, new QFilter("enable", "=", "1"), new QFilter("group", "=", 577354375991666688L) });
				for (DynamicObject payentry : payentrys) {
					String timeunit = payentry.getString("timeunit");
					// The time unit must be one of the same three codes, and a null or empty value
					// is also reported as invalid.
					if (!dataList.contains(timeunit))
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("时间单位“%1$s”为无效选项值。",
										"BillContractValidator_24", "scmc-conm-opplugin"), timeunit),
								ErrorLevel.Error);
					DynamicObject payName = payentry.getDynamicObject("payname");
					// With no allowed names loaded, every non-null payment name fails.
					if (payName != null && (payNameIDs == null || !payNameIDs.contains(payName.getPkValue())))
						this.addMessage(dataEntity,
								String.format(ResManager.loadKDString("款项名称“%1$s”不在%2$s组织权限范围内，或处于非可用状态。",
										"BillContractValidator_25", "scmc-conm-opplugin"), payName.getString("number"),
										billName),
								ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 新建或从缓存中获取dynamicobject.
	 *
	 * @param propName
	 *            the prop name
	 * @param entityName
	 *            the entity name
	 * @param selectProperties
	 *            the select properties
	 * @param qFilters
	 *            the q filters
	 * @param dyn
	 *            the dyn
	 * @return the cache dynamic object
	 */
	private DynamicObject getCacheDynamicObject(String propName, String entityName, String selectProperties,
			QFilter[] qFilters, DynamicObject dyn) {
		// Without a bill-side record there is no key to look up, so the record is loaded directly
		// and then cached under its own primary key.
		if (dyn == null) {

			DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
			if (value != null)
				this.tempCache.put(propName + "_" + value.getPkValue(), value);
			return value;

		}

		// Example: propName "contparties_100" and a party with primary key 7 give the key
		// "contparties_100_7". On a miss the record is loaded and stored under the loaded record's
		// primary key, so the next bill that selects the same party hits the cache.
		DynamicObject value = (DynamicObject) this.tempCache.get(propName + "_" + dyn.getPkValue());
		if (value == null) {

			value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
			if (value != null)
				this.tempCache.put(propName + "_" + value.getPkValue(), value);
		}
		return value;
	}

	/**
	 * 新建或从缓存中获取qfilter.
	 *
	 * @param org
	 *            the org
	 * @param proName
	 *            the pro name
	 * @param entityName
	 *            the entity name
	 * @return the q filter
	 */
	private QFilter getQFilter(DynamicObject org, String proName, String entityName) {
		// Example: org 100 and proName "taxrateid" give the key "100_taxrateidqFilter". On a miss
		// the base-data filter is built for that entity and org, then stored, so each org's filter
		// is built once per validator instance.
		QFilter qFilter = (QFilter) this.tempCache.get(org.getPkValue() + "_" + proName + "qFilter");
		if (qFilter == null) {
			qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, (Long) org.getPkValue());
			this.tempCache.put(org.getPkValue() + "_" + proName + "qFilter", qFilter);
		}
		return qFilter;
	}

	/**
	 * 从缓存中获取数据的主键集合.
	 *
	 * @param entityName
	 *            the entity name
	 * @param selectProperties
	 *            the select properties
	 * @param qFilters
	 *            the q filters
	 * @return the dynamic object IDs
	 */
	private List getDynamicObjectIDs(String entityName, String selectProperties, QFilter[] qFilters) {
		// Loads the matching records through the platform cache and keeps only their primary keys.
		Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache(entityName, selectProperties,
				qFilters, null);
		// Never returns null; when nothing matches the list is empty, so every later contains
		// check fails and each selected reference is reported.
		List<Object> ids = new ArrayList<Object>();
		if (records != null && records.size() > 0) {
			for (DynamicObject dyn : records.values())
				if (dyn != null)
					ids.add(dyn.getPkValue());
		}
		return ids;
	}
}
