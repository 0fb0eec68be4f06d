/*
 * For the bizclose operation, collects for each bill the states that forbid closing: changing,
 * already closed, or not yet effective. The collected conditions become one combined error per
 * bill through the operation-message helper, and the shared list is cleared after each bill so
 * failures do not carry into the next. Other operation keys are not checked.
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
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 功能描述: 业务流程-关闭状态校验
 */
public class BizCloseStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateName = getOperationName();
        ArrayList<String> msgList = new ArrayList<>(10);
        switch (this.getOperateKey()) {
            case "bizclose":
                for (ExtendedDataEntity data : dataEntities) {

                    DynamicObject bill = data.getDataEntity();
                    String validStatus = bill.getString("validstatus");           //生效状态
                    String changeStatus = bill.getString("changestatus");   //变更状态
                    String closeStatus = bill.getString("closestatus");    //关闭状态


                    // Unlike the cancel checks, each test here matches a forbidden value directly,
                    // so a null status passes every test.
                    if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                        //变更中
                        msgList.add(ResManager.loadKDString("变更状态不等于“变更中”", "BizCloseStatusValidator_1", "scmc-conm-opplugin"));
                    }
                    if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
                        //已关闭
                        msgList.add(ResManager.loadKDString("关闭状态不为“已关闭”", "BizCloseStatusValidator_2", "scmc-conm-opplugin"));
                    }
                    // A bill that has never taken effect cannot be closed; an effective bill with
                    // null changestatus and closestatus passes all three checks.
                    if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)) {
                        //未生效
                        msgList.add(ResManager.loadKDString("生效状态不等于“未生效”", "BizCloseStatusValidator_3", "scmc-conm-opplugin"));
                    }
                    //生成校验提示信息，记录至addMessage
                    String message = CommonUtils.getOpValidateMessage(operateName, msgList);
                    // At most one error per bill, holding every collected condition.
                    if (StringUtils.isNotEmpty(message)) {
                        this.addMessage(data, message, ErrorLevel.Error);
                    }
                    msgList.clear();
                }
                break;
        }

    }
}
