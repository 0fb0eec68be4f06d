/*
 * Validates the row-close operation on contract transaction bills, acting only when the operation
 * key is "rowclose". Each bill is tested in a fixed order: not yet valid, header already closed,
 * then changing. The first match gives an error and skips the rest. If those pass, a missing row
 * selection gives a warning. Otherwise the selected entry keys are parsed from the JSON option,
 * and isCloseAllRows decides whether every selected row in "billentry" is already closed, which
 * gives an error.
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
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;

/**
 * 服务端插件：【合同-交易】单据数据行关闭状态字段值与生效状态、关闭状态校验
 *
 */
public class BizRowCloseStatusValidator extends AbstractValidator {

	/**
	 * Description: 行关闭操作校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "rowclose":
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String validStatus = bill.getString("validstatus");
				String closeStatus = bill.getString("closestatus");
				String changeStatus = bill.getString("changestatus");
				// The option is read from the shared operate option inside the loop, so every bill
				// in one call is checked against the same list of selected keys.
				String option = getOption().getVariableValue("bos_listselectedrowcollection");
				if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
					// 生效状态等于“未生效”时，行关闭数据行按钮不能用
					addMessage(data, ResManager.loadKDString("生效状态不等于“未生效”时，才能进行“行关闭”操作。", "BizRowCloseStatusValidator_2",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
					// 关闭状态等于“关闭”时，行关闭按钮不能用
					addMessage(data, ResManager.loadKDString("单据关闭状态等于“未关闭”时，才能进行“行关闭”操作。", "BizRowCloseStatusValidator_4",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
					// 变更状态等于“变更中”时，行关闭按钮不能用
					addMessage(data, ResManager.loadKDString("变更状态不等于“变更中”时，才能进行“行关闭”操作。", "BizRowCloseStatusValidator_1",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (StringUtils.isEmpty(option)) {
					// Only a warning is added here, and the row-level check is skipped because
					// there are no keys to compare.
					addMessage(data, ResManager.loadKDString("请选择要处理的数据行。", "BizRowCloseStatusValidator_0", "scmc-conm-opplugin"),
							ErrorLevel.Warning);
				} else {
					ListSelectedRowCollection selRows = SerializationUtils.fromJsonString(option,
							ListSelectedRowCollection.class);
					// Keys are matched against each row's getPkValue with equals, so their types
					// must match the entry primary key type for any row to count.
					List<Object> selRowList = new ArrayList<>(Arrays.asList(selRows.getEntryPrimaryKeyValues()));
					if (isCloseAllRows(bill, selRowList)) {
						// 选择的行都已关闭时，抛校验错误
						addMessage(data, ResManager.loadKDString("请选择行关闭状态为正常的数据行。", "BizRowCloseStatusValidator_3",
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
	 * 校验选择的行是否全部已关闭
	 *
	 */
	private boolean isCloseAllRows(DynamicObject bill, List<Object> selRows) {
		// 关闭行数
		int closedCount = 0;
		// 已选择的行数
		int selRowCount = 0;
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			// 跳过没有选择的行
			if (!selRows.contains(row.getPkValue())) {
				continue;
			}
			String rowCloseStatus = row.getString("rowclosestatus");
			if (BizCloseStatusEnum.CLOSE.getValue().equals(rowCloseStatus)) {
				closedCount++;
			}
			selRowCount++;
			// Stops scanning once as many selected rows have been seen as there are keys; the
			// result still compares against the full key count.
			if (selRowCount == selRows.size()) {
				break;
			}
		}
		// True only when every key matched a closed row. For example, 3 keys with 3 closed rows
		// gives true and an error, while 2 closed gives false. A key that is missing from this
		// bill or duplicated keeps the count below the size, so it gives false. An empty key list
		// gives 0 == 0, which is true.
		return closedCount == selRows.size();
	}
}
