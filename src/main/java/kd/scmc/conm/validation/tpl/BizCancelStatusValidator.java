/*
 * Gathers, for each bill in the bizcancel operation, every unmet precondition for voiding: the
 * bill must be audited, not already voided, not in review, not yet effective, and unsigned or in
 * the inactive sign state. The unmet conditions go with the operation name to a helper that builds
 * one message, so a bill gets at most one error listing all its failures. For other operation keys
 * nothing is checked.
 */
package kd.scmc.conm.validation.tpl;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.BizCancelStatusEnum;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 功能描述: 业务流程-作废状态校验
 */
public class BizCancelStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateName = getOperationName();
        ArrayList<String> msgList = new ArrayList<>(10);
        switch (this.getOperateKey()) {
            case "bizcancel":
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject bill = data.getDataEntity();

                    String billStatus = bill.getString("billstatus");          //单据状态
                    String cancelStatus = bill.getString("cancelstatus");            //作废状态
                    String reviewstatus = bill.getString("reviewstatus");        //评审状态
                    String signstatus = bill.getString("signstatus");          //签章状态
                    String validstatus = bill.getString("validstatus");        //生效状态


                    if (!StatusEnum.AUDIT.getValue().equals(billStatus)) {

                        msgList.add(ResManager.loadKDString("单据状态等于“已审核”", "BizCancelStatusValidator_1", "scmc-conm-opplugin"));
                    }

                    if (BizCancelStatusEnum.CANCEL.getValue().equals(cancelStatus)) {

                        msgList.add(ResManager.loadKDString("作废状态为“未作废”", "BizCancelStatusValidator_2", "scmc-conm-opplugin"));
                    }

                    if (BizReviewStatusEnum.INREVIEW.getValue().equals(reviewstatus)) {
                        msgList.add(ResManager.loadKDString("评审状态不等于“评审中”", "BizCancelStatusValidator_3", "scmc-conm-opplugin"));
                    }

                    // Negated check: any valid status other than the unvalid value, including
                    // null, adds the condition.
                    if (!BizValidStatusEnum.UNVALID.getValue().equals(validstatus)) {
                        //未生效
                        msgList.add(ResManager.loadKDString("生效状态为“未生效”", "BizCancelStatusValidator_4", "scmc-conm-opplugin"));
                    }
                    // Passes only when the sign status is the unsigned or the inactive value; a
                    // signed bill, for example, fails both comparisons and gets the condition
                    // added.
                    if (!BizSignStatusEnum.UNSIGN.getValue().equals(signstatus)&&!BizSignStatusEnum.INACTIVE.getValue().equals(signstatus)) {
                        //未签章
                        msgList.add(ResManager.loadKDString("签章状态为“未签章”", "BizCancelStatusValidator_5", "scmc-conm-opplugin"));
                    }
                    //生成校验提示信息，记录至addMessage
                    String message = CommonUtils.getOpValidateMessage(operateName, msgList);
                    // An error is added only when the helper returns non-empty text.
                    if (StringUtils.isNotEmpty(message)) {
                        this.addMessage(data, message, ErrorLevel.Error);
                    }
                    // Clearing is needed because the list is shared across the loop; without it a
                    // later bill would also report an earlier bill's failures.
                    msgList.clear();
                }
                break;
        }

    }

}
