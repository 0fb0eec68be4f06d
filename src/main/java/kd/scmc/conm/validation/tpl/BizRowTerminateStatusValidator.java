/*
 * Validates the row-terminate operation on contract transaction bills, acting only when the
 * operation key is "rowterminate". Each bill is tested in a fixed order: not yet valid, header
 * already terminated, then changing. The first match gives an error. If those pass, a missing row
 * selection gives only a warning. Otherwise the selected entry keys are parsed from the JSON
 * option, and isTerminateAllRows checks whether every selected row in "billentry" already has the
 * terminated row status; if so, the bill gets an error.
 */
package kd.scmc.conm.validation.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizRowTerminateStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;

/**
 * 服务端插件：【合同-交易】单据数据行终止状态字段值与生效状态、终止状态校验
 *
 */
public class BizRowTerminateStatusValidator extends AbstractValidator {

	/**
	 * Description: 行终止按钮预校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "rowterminate":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String validStatus = bill.getString("validstatus");
				String terminateStatus = bill.getString("terminatestatus");
				String changeStatus = bill.getString("changestatus");
				// Read inside the loop from the shared operate option, so all bills in one call
				// use the same selected keys.
				String option = getOption().getVariableValue("bos_listselectedrowcollection");
				if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
					// 生效状态等于“未生效”时，行终止数据行按钮不能用
					addMessage(data, ResManager.loadKDString("生效状态不等于“未生效”时，才能进行“行终止”操作。", "BizRowTerminateStatusValidator_2",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)) {
					// 终止状态等于“终止”时，行终止按钮不能用
					addMessage(data, ResManager.loadKDString("单据终止状态为“未终止”时，才能进行“行终止”操作。", "BizRowTerminateStatusValidator_4",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
					// 变更状态等于“变更中”时，行终止按钮不能用
					addMessage(data, ResManager.loadKDString("变更状态不等于“变更中”时，才能进行“行终止”操作。", "BizRowTerminateStatusValidator_1",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (StringUtils.isEmpty(option)) {
					// A warning only; without keys there is nothing to compare, so the row-level
					// check is skipped.
					addMessage(data, ResManager.loadKDString("请选择要处理的数据行。", "BizRowTerminateStatusValidator_0",
							"scmc-conm-opplugin"), ErrorLevel.Warning);
				} else {
					ListSelectedRowCollection selRows = SerializationUtils.fromJsonString(option,
							ListSelectedRowCollection.class);
					// Matching uses equals against each row's getPkValue, so a key of a different
					// type than the entry primary key never matches.
					List<Object> selRowList = new ArrayList<>(Arrays.asList(selRows.getEntryPrimaryKeyValues()));
					if (isTerminateAllRows(bill, selRowList)) {
						// 选择的行都已终止时，抛校验错误
						addMessage(data, ResManager.loadKDString("请选择行终止状态为“正常”的数据行。", "BizRowTerminateStatusValidator_3",
								"scmc-conm-opplugin"), ErrorLevel.Error);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验是否全部为终止行
	 *
	 */
	private boolean isTerminateAllRows(DynamicObject bill, List<Object> selRows) {
		// 终止行数
		int terminatedCount = 0;
		// 已选择的行数
		int selRowCount = 0;
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			// 跳过没有选择的行
			if (!selRows.contains(row.getPkValue())) {
				continue;
			}
			String rowTerminateStatus = row.getString("rowterminatestatus");
			// Row status is compared with the row-terminate enum, while the header check above
			// uses the bill-level terminate enum.
			if (BizRowTerminateStatusEnum.TERMINATE.getValue().equals(rowTerminateStatus)) {
				terminatedCount++;
			}
			selRowCount++;
			// Early exit once as many selected rows have been visited as there are keys.
			if (selRowCount == selRows.size()) {
				break;
			}
		}
		// True only when all keys matched terminated rows. For example, 2 keys with 2 terminated
		// rows gives an error, while 1 terminated gives none. A key that is missing from this bill
		// or duplicated leaves the count short, so it gives false. An empty key list gives 0 == 0,
		// which is true.
		return terminatedCount == selRows.size();
	}
}
