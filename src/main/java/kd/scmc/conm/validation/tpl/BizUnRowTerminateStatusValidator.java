/*
 * Checks that bills selected for the "rowunterminate" operation may have their entry rows
 * un-terminated, and adds a message per failing bill. Bill-level statuses are checked first, in a
 * fixed order, so only the first failing status is reported for a bill. If all of these pass, the
 * selected entry keys are read from the operation's "bos_listselectedrowcollection" variable and
 * handed to isUnTerminateAllRows. An error is raised when that method finds that every selected
 * row is still unterminated.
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
 * 反行终止状态校验器
 */
public class BizUnRowTerminateStatusValidator extends AbstractValidator {
	@Override
	public void validate() {
		String opKey = this.getOperateKey();
		// Any other operation key leaves every bill without a message.
		if ("rowunterminate".equals(opKey)) {
			for (ExtendedDataEntity data : this.dataEntities) {
				DynamicObject bill = data.getDataEntity();

				String validStatus = bill.getString("validstatus");
				String terminateStatus = bill.getString("terminatestatus");
				String changeStatus = bill.getString("changestatus");

				// Rejected bills are UNVALID, TERMINATE, or CHANGING; any other value, null
				// included, passes that step.
				if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
					this.addMessage(data, ResManager.loadKDString("生效状态不等于“未生效”时，才能进行“行反终止”操作。",
							"BizUnRowTerminateStatusValidator_0", "scmc-conm-opplugin"), ErrorLevel.Error);
				} else if(BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)){
					this.addMessage(data, ResManager.loadKDString("单据终止状态为“未终止”时，才能进行“行反终止”操作。",
							"BizUnRowTerminateStatusValidator_1", "scmc-conm-opplugin"), ErrorLevel.Error);
				}else if(BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)){
					this.addMessage(data, ResManager.loadKDString("变更状态不等于“变更中”时，才能进行“行反终止”操作。",
							"BizUnRowTerminateStatusValidator_2", "scmc-conm-opplugin"), ErrorLevel.Error);
				}else {

					// The selection arrives as a JSON string, and an empty one yields only a
					// warning, not an error.
					String option = this.getOption().getVariableValue("bos_listselectedrowcollection");
					if(StringUtils.isEmpty(option)){
						this.addMessage(data, ResManager.loadKDString("请选择要处理的数据行。",
								"BizUnRowTerminateStatusValidator_4", "scmc-conm-opplugin"), ErrorLevel.Warning);
					}else {
						ListSelectedRowCollection selRows = SerializationUtils.fromJsonString(option, ListSelectedRowCollection.class);
						// Copied into an ArrayList so that contains can be used on the primary
						// keys.
						List<Object> selRowList = new ArrayList<>(Arrays.asList(selRows.getEntryPrimaryKeyValues()));
						if(this.isUnTerminateAllRows(bill, selRowList)){
							this.addMessage(data, ResManager.loadKDString("请选择行终止状态为“已终止”的数据行。",
									"BizUnRowTerminateStatusValidator_3", "scmc-conm-opplugin"), ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
	/**
	 * Returns true only when each selected key matches an entry row of this bill whose
	 * rowterminatestatus is UNTERMINATE. A key with no matching row adds nothing to either count,
	 * so the result is then false. For example, 3 selected keys where 2 rows are unterminated and
	 * 1 is terminated gives 2 != 3, so false and no error. An empty key list returns true, because
	 * 0 == 0.
	 */
	private boolean isUnTerminateAllRows(DynamicObject bill, List<Object> selRows) {
		int unTerminatedCount = 0;
		int selRowCount = 0;
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			if (selRows.contains(row.getPkValue())) {
				String rowTerminateStatus = row.getString("rowterminatestatus");
				if (BizRowTerminateStatusEnum.UNTERMINATE.getValue().equals(rowTerminateStatus)) {
					++unTerminatedCount;
				}

				++selRowCount;
				// Stops scanning once as many rows have matched as there are keys.
				if (selRowCount == selRows.size()) {
					break;
				}
			}
		}
		return unTerminatedCount == selRows.size();
	}
}
