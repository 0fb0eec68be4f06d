/*
 * Blocks the audit operation for any bill whose status is not the submitted value, adding one
 * error per such bill; for any other operation key it checks nothing.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.StatusEnum;

/**
 * 功能描述: 审核状态验证
 */
public class AuditStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        switch (this.getOperateKey()) {
            case "audit":
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject bill = data.getDataEntity();
                    String billStatus = bill.getString("billstatus");
                    // The constant is compared first, so a null billstatus counts as not submitted
                    // and is rejected instead of throwing.
                    if (!StatusEnum.SUBMIT.getValue().equals(billStatus)) {
                        this.addMessage(data, ResManager.loadKDString("请选择已提交的有效数据进行审核操作。", "AuditStatusValidator_0", "scmc-conm-opplugin"), ErrorLevel.Error);
                    }

                }

                break;

            default:
                break;
        }

    }
}
