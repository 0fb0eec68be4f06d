/*
 * For the bizfreeze operation, lists for each bill the states that forbid freezing: changing, not
 * yet effective, terminated, or already frozen. The list, with the operation name, is turned by a
 * helper into one combined error per bill, and it is cleared after each bill because the same list
 * serves the whole loop. Other operation keys skip all checks.
 */
package kd.scmc.conm.validation.tpl;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.BizChangeStatusEnum;
import kd.scmc.conm.enums.BizFreezeStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 功能描述: 业务流程-冻结状态校验
 */
public class BizFreezeStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateName = getOperationName();
        ArrayList<String> msgList = new ArrayList<>(10);
        switch (this.getOperateKey()) {
            case "bizfreeze":
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject bill = data.getDataEntity();

                    String validStatus = bill.getString("validstatus");           //生效状态
                    String freezeStatus = bill.getString("freezestatus");             //冻结状态
                    String changeStatus = bill.getString("changestatus");    //变更状态
                    String terminateStatus = bill.getString("terminatestatus");//终止状态


                    // Each test matches a forbidden value, so a null status in any of these fields
                    // never adds a condition.
                    if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                        //变更中
                        msgList.add(ResManager.loadKDString("变更状态不等于“变更中”", "BizFreezeStatusValidator_1", "scmc-conm-opplugin"));
                    }
                    if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
                        //未生效
                        msgList.add(ResManager.loadKDString("生效状态不等于“未生效”", "BizFreezeStatusValidator_2", "scmc-conm-opplugin"));
                    }
                    // The text states the required state, not the found one: a terminated bill
                    // gets the condition that it must be unterminated.
                    if (BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)) {

                        msgList.add(ResManager.loadKDString("终止状态为“未终止”", "BizFreezeStatusValidator_3", "scmc-conm-opplugin"));
                    }
                    // Checked last, so its condition is the last entry in the list given to the
                    // helper.
                    if (BizFreezeStatusEnum.FREEZE.getValue().equals(freezeStatus)) {
                        //冻结
                        msgList.add(ResManager.loadKDString("冻结状态为“未冻结”", "BizFreezeStatusValidator_4", "scmc-conm-opplugin"));
                    }
                    //生成校验提示信息，记录至addMessage
                    String message = CommonUtils.getOpValidateMessage(operateName, msgList);
                    if (StringUtils.isNotEmpty(message)) {
                        this.addMessage(data, message, ErrorLevel.Error);
                    }
                    // Without this clear, a bill passing every check would still be reported with
                    // the previous bill's failures.
                    msgList.clear();
                }
                break;
        }

    }

}
