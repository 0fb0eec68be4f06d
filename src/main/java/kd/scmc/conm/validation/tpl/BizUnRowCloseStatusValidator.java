/*
 * Validates reopening closed entry rows on contract transaction bills when the operation key is
 * "rowunclose". Each bill must be valid, must not have its header closed, and must not be
 * changing; the first failing check gives an error. After that, a missing row selection gives a
 * warning. Otherwise the selected entry keys are parsed from the JSON option, and isUnCloseAllRows
 * reports an error when none of the selected rows in "billentry" is closed.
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
 * 服务端插件：【合同-交易】反行关闭状态校验
 *
 */
public class BizUnRowCloseStatusValidator extends AbstractValidator {

	/**
	 * Description: 行反关闭校验
	 *
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		if ("rowunclose".equals(operateKey)) {
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				String validStatus = bill.getString("validstatus");
				String closeStatus = bill.getString("closestatus");
				String changeStatus = bill.getString("changestatus");
				if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
					// 生效状态等于“未生效”时，行反关闭按钮不能用
					addMessage(data, ResManager.loadKDString("生效状态不等于“未生效”时，才能进行“行反关闭”操作。", "BizUnRowCloseStatusValidator_0",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
					// 关闭状态等于“关闭”时，行反关闭按钮不能用
					addMessage(data, ResManager.loadKDString("单据关闭状态等于“未关闭”时，才能进行“行反关闭”操作。", "BizUnRowCloseStatusValidator_1",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
					// 变更状态等于“变更中”时，行反关闭按钮不能用
					addMessage(data, ResManager.loadKDString("变更状态不等于“变更中”时，才能进行“行反关闭”操作。", "BizUnRowCloseStatusValidator_2",
							"scmc-conm-opplugin"), ErrorLevel.Error);
				} else {
					// The option is read only after the status checks pass, but it is still the
					// same value for every bill in the call.
					String option = getOption().getVariableValue("bos_listselectedrowcollection");
					if (StringUtils.isEmpty(option)) {
						// This reuses the row-close validator's resource key, so the text comes
						// from that entry.
						addMessage(data, ResManager.loadKDString("请选择要处理的数据行。", "BizRowCloseStatusValidator_0",
								"scmc-conm-opplugin"), ErrorLevel.Warning);
					} else {
						// 如果选择的行都未关闭，则不能行反关闭
						ListSelectedRowCollection selRows = SerializationUtils.fromJsonString(option,
								ListSelectedRowCollection.class);
						// Keys are compared with each row's getPkValue via equals, so their types
						// must match the entry primary key.
						List<Object> selRowList = new ArrayList<>(Arrays.asList(selRows.getEntryPrimaryKeyValues()));
						if (isUnCloseAllRows(bill, selRowList)) {
							// 未关闭数量等于选择数量的时候抛出错误
							addMessage(data, ResManager.loadKDString("请选择行关闭状态为已关闭的数据行。", "BizUnRowCloseStatusValidator_3",
									"scmc-conm-opplugin"), ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

	/**
	 * 校验选择的行是否都未关闭
	 * 
	 */
	private boolean isUnCloseAllRows(DynamicObject bill, List<Object> selRows) {
		// 未关闭行数
		int unClosedCount = 0;
		// 已选择的行数
		int selRowCount = 0;
		// This counts selected rows whose rowclosestatus is UNCLOSE. True means
		// no selected row is closed, which raises the error. An empty selection gives 0 == 0, so
		// it is true. Example: 2 selected, one UNCLOSE and one CLOSE, gives false and no error.
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			// 跳过没有选择的行
			if (!selRows.contains(row.getPkValue())) {
				continue;
			}
			String rowCloseStatus = row.getString("rowclosestatus");
			// Only the explicit unclosed value is counted; a row with a missing or other status
			// counts as neither unclosed nor closed.
			if (BizCloseStatusEnum.UNCLOSE.getValue().equals(rowCloseStatus)) {
				unClosedCount++;
			}
			selRowCount++;
			if (selRowCount == selRows.size()) {
				break;
			}
		}
		// A selected key that is absent from this bill, or duplicated, keeps the count below the
		// size, so the result is false and no error is raised.
		return unClosedCount == selRows.size();
	}

}
