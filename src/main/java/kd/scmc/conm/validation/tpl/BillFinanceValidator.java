/*
 * Checks three finance rules on each bill: the base currency must equal the finance org's base
 * currency, the stored exchange type must match the one the system currently returns for the
 * settlement and base currency pair and rate table, and the rate must be 1 when settlement and
 * base currency are the same. preparePropertys names the fields the framework must load so
 * validate can read them, including the configurable bill-number field. Each failed rule adds its
 * own error, so one bill can collect up to three.
 */
package kd.scmc.conm.validation.tpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * 功能描述: 财务信息验证
 */
public class BillFinanceValidator extends AbstractValidator {

	/**
	 * Key read from the custom parameter; its value "pur" or "sal" picks the purchase or sale
	 * wording for the currency message.
	 */
	private static String PARA_ORGFUNCTION = "orgfunction";
	
	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's set so properties requested elsewhere are kept, and creates a
		// set only if the helper reports it null.
		Set<String> preparePropertys = super.preparePropertys();
		
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<>(32);
		}
		String customparameter = (String) this.getValidation().get("customparameter");
		// The bill-number field name comes from the custom parameter's mapping for billno, so
		// messages can quote the number whatever the field is called.
		String billNoProp = MethodParameterUtil.getProperytMappingValue(customparameter, "billno");
		preparePropertys.add(billNoProp);
		preparePropertys.add("org");
		preparePropertys.add("currency");
		preparePropertys.add("settlecurrency");
		preparePropertys.add("exratetable");
		preparePropertys.add("exchangerate");
		preparePropertys.add("exratedate");
		preparePropertys.add("exchangetype");
		return preparePropertys;
	}	
	
	@Override
	public void validate() {
		if(getDataEntities() == null || getDataEntities().length == 0) {
			return ;
		}
		
		String customparameter = (String) this.getValidation().get("customparameter");
		String billNoProp = MethodParameterUtil.getProperytMappingValue(customparameter, "billno");
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");//财务组织
			DynamicObject currency = bill.getDynamicObject("currency");//本位币
			DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");// 当前结算本位币
			DynamicObject exRateTable = bill.getDynamicObject("exratetable");		// 当前汇率表
			BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");			// 当前汇率
			Date exRateTime = bill.getDate("exratedate");							// 取汇率日期
			String exchangeType = bill.getString("exchangetype");					// 换算方式					
			//1.本位币是否与财务组织的本位币一致。	
			Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
			if (currency != null && !currency.getPkValue().equals(map.get("baseCurrencyID"))) {
				String tipMsg = "";
				if("pur".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter,PARA_ORGFUNCTION))) {
					tipMsg = String.format(ResManager.loadKDString("本位币“%1$s”不是采购组织的本位币。", "BillFinanceValidator_0", "scmc-conm-opplugin"), 
							currency.getString("name") );
				}else if("sal".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter,PARA_ORGFUNCTION))){
					tipMsg = String.format(ResManager.loadKDString("本位币“%1$s”不是销售组织的本位币。", "BillFinanceValidator_1", "scmc-conm-opplugin"), 
							currency.getString("name") );
				}else {
					// With no org function configured, the org is reloaded with its purchase and
					// sale flags to choose the wording; purchase wins when both are set, and if
					// neither is set tipMsg stays empty but the error is still added.
					org = BusinessDataServiceHelper.loadSingleFromCache(org.getPkValue(), "bos_org", "id,fispurchase,fissale");
					if(org != null && org.getBoolean("fispurchase")) {
						tipMsg = String.format(ResManager.loadKDString("%1$s，本位币“%2$s”不是采购组织的本位币。", "BillFinanceValidator_2", "scmc-conm-opplugin"),
								bill.get(billNoProp), currency.getString("name"));
					}else if(org != null && org.getBoolean("fissale")) {
						tipMsg = String.format(ResManager.loadKDString("%1$s，本位币“%2$s”不是销售组织的本位币。", "BillFinanceValidator_3", "scmc-conm-opplugin"), 
								bill.get(billNoProp),currency.getString("name") );
					}
				}
			    this.addMessage(dataEntity,tipMsg,ErrorLevel.Error);
			}
			//2.换算方式与系统当前设置是否一致。
			if (currency != null && exRateTable != null 
					&& exchangeType != null 
					&& settleCurrency != null) {
				// Asks the currency helper for the rate entry of the settlement and base currency
				// pair in the bill's rate table at the bill's rate date; its exchangetype entry is
				// the system's current setting.
				Map<String, Object> exRateMap = CurrencyHelper.getExChangeRateMap((Long) settleCurrency.getPkValue(),
						(Long) currency.getPkValue(), (Long) exRateTable.getPkValue(),exRateTime);
				if (!exchangeType.equals(exRateMap.get("exchangetype"))) {
					String exchangeTypeName="";
					// The display name is filled only for the codes "0" and "1"; any other code
					// leaves it empty in the message.
					if (StringUtils.isNotEmpty(exchangeType) && "0".equals(exchangeType)) {
						exchangeTypeName = ExchangeTypeEnum.getName(exchangeType);
					}
					if (StringUtils.isNotEmpty(exchangeType) && "1".equals(exchangeType)) {
						exchangeTypeName = ExchangeTypeEnum.getName(exchangeType);
					}
					String tipMsg = String.format(ResManager.loadKDString("%1$s，换算方式“%2$s”与系统当前设置不一致。", "BillFinanceValidator_4", "scmc-conm-opplugin"), 
							bill.get(billNoProp),exchangeTypeName);
					this.addMessage(dataEntity,tipMsg, ErrorLevel.Error);
				}
			}
			//3.校验“结算币别”与“本位币”相同时，页面汇率是否为1。
			if (currency != null && settleCurrency != null) {
			    if (currency.getPkValue().equals(settleCurrency.getPkValue())) {
			        // compareTo ignores scale, so a stored 1.000000 passes while 1.05 fails;
			        // equals would reject 1.000000 against ONE because the scales differ. A null
			        // rate is not checked.
			        if(exchangeRate != null && exchangeRate.compareTo(BigDecimal.ONE)!=0) {
			        	String tipMsg = String.format(ResManager.loadKDString("“结算币”与“本位币”相同，汇率必须为1。", "BillFinanceValidator_5", "scmc-conm-opplugin"));
			        	this.addMessage(dataEntity,tipMsg, ErrorLevel.Error);
			        }
			    }
			}
		}
	}
}
