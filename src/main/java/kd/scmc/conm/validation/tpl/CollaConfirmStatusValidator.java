/*
 * Checks confirmstatus on bills for the "submit" and "delete" operations, and only when
 * iscollaconsult is true. Submit is allowed only for the INACTIVE or CONFIRM status. Delete is
 * allowed only for a null, empty or INACTIVE status. Each failing bill gets one error, and bills
 * outside these cases pass.
 */
package kd.scmc.conm.validation.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.enums.BizConfirmStatusEnum;

/**
 * 协同确认状态校验器
 */
public class CollaConfirmStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject entity = extend.getDataEntity();

            //确认状态
            String confirmstatus = entity.getString("confirmstatus");

            //是否协同协商
            Boolean iscollaconsult = entity.getBoolean("iscollaconsult");

            // Bills where iscollaconsult is false skip both checks, whatever their confirmstatus.
            if (Boolean.TRUE.equals(iscollaconsult)) {
                switch (this.getOperateKey()) {
                    case "submit":
                        // A null confirmstatus fails both equals tests, so the bill cannot be
                        // submitted.
                        if (!BizConfirmStatusEnum.INACTIVE.getValue().equals(confirmstatus) && !BizConfirmStatusEnum.CONFIRM.getValue().equals(confirmstatus)) {
                            this.addMessage(extend, String.format(ResManager.loadKDString("确认状态为“已确认”或“未启用”时，才允许提交。", "CollaConfirmStatusValidator_1",
                                    "scmc-conm-opplugin")), ErrorLevel.Error);
                        }
                        break;
                    case "delete":
                        // Deletion is blocked only when the status is non-null, non-empty and not
                        // INACTIVE; CONFIRM therefore blocks deletion.
                        if (!CommonUtils.isNull(confirmstatus) && !confirmstatus.equals("") && !BizConfirmStatusEnum.INACTIVE.getValue().equals(confirmstatus)) {
                            this.addMessage(extend, String.format(ResManager.loadKDString("确认状态为“空”或“未启用”时，才允许删除。", "CollaConfirmStatusValidator_2",
                                    "scmc-conm-opplugin")), ErrorLevel.Error);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
