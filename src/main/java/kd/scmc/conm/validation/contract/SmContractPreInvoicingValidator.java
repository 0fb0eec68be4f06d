/*
 * Validates a single sales contract before pre-invoicing and works out which pre-invoicing style
 * applies to it. validate rejects any batch of more than one bill and passes a lone bill to
 * checkAndGetPreOriginalParam. That method gathers the distinct settlement organizations from the
 * bill's material rows and asks the receivables service for each organization's style. When every
 * returned style agrees, it writes that style to the operation option variable "PreOriginalParam"
 * instead of returning it; otherwise it adds an error to the bill.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 销售合同预开票验证器
 */
public class SmContractPreInvoicingValidator extends AbstractValidator {
    public static Log logger = LogFactory.getLog(SmContractPreInvoicingValidator.class);

    @Override
    public void validate() {
        // A null entity array produces no messages and no service call.
        if (this.dataEntities != null ) {
            //此操作只支持单张操作
            if (this.dataEntities.length > 1) {
                // In a batch, every bill gets the same error and none is checked further; for
                // example, three bills give three errors and no service call.
                String singlePreTip = String.format(ResManager.loadKDString("仅支持单张单据预开票操作。",
                        "SmContractPreInvoicingValidator_3", "scmc-conm-opplugin"));
                for (ExtendedDataEntity extend : this.dataEntities) {
                    this.addMessage(extend, singlePreTip, ErrorLevel.Error);
                }
                return;
            }
            // 获取此交易行的预开票方式
            for (ExtendedDataEntity extend: this.dataEntities) {
                // Only one entity can reach this loop, because larger batches returned above.
                this.checkAndGetPreOriginalParam(extend);
            }

        }
    }

    /**
     * 判断参数是否正确并获取预开票方式
     */
    private void checkAndGetPreOriginalParam(ExtendedDataEntity extend) {
        DynamicObject bill = extend.getDataEntity();
        // 获取单据的物料明细分录
        DynamicObjectCollection matEntrys = bill.getDynamicObjectCollection("billentry");
        // 无法获取预开票方式时的提示
        String noParamTip = String.format(ResManager.loadKDString("通过物料明细行的结算组织无法获取预开票方式，请联系相关财务人员确认结算组织的预开票方式后再试。",
                "SmContractPreInvoicingValidator_0", "scmc-conm-opplugin"));

        // A bill with no material entry collection is reported with the same text as one whose
        // style cannot be found.
        if (matEntrys == null) {
            this.addMessage(extend, noParamTip, ErrorLevel.Error);
            return;
        }

        // The limit is checked before any service call: 2000 rows pass and 2001 rows are rejected.
        if (matEntrys.size() > 2000) {
            // 批量处理行数不超过2000行
            this.addMessage(extend, ResManager.loadKDString("预开票时，物料明细行不允许超过2000行，请调整后再试。",
                    "SmContractPreInvoicingValidator_4", "scmc-conm-opplugin"), ErrorLevel.Error);
            return;
        }

        // 收集物料明细行中不重复的结算组织
        List<Long> orgIdList = new ArrayList<>(16);
        // Rows without a settlement organization are skipped, and each organization id is sent
        // only once; for example, rows with organizations 1, 1 and 2 give the list [1, 2].
        for (DynamicObject row : matEntrys) {
            if (row == null || row.getDynamicObject("entrysettleorg") == null) {
                continue;
            }
            DynamicObject settleOrg = row.getDynamicObject("entrysettleorg");
            if (settleOrg != null && !orgIdList.contains(settleOrg.getLong("id"))) {
                orgIdList.add(settleOrg.getLong("id"));
            }
        }

        // The list is empty when there are no rows or when no row has a settlement organization.
        if (orgIdList.size() > 0) {
            try {
                // 调用 应收 PreOriginalParamService接口
                Map<Long, String> paramMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "ar", "PreOriginalParamService", "getPreOriginalParam", new Object[] {orgIdList});

                // The order of the checks decides the result. A "noprestyle" value from any
                // organization wins first, and a mix of "onlytax" and "allamount" is the next
                // error. A single known style sets the variable, and any other values give the
                // generic error. For example, {1: onlytax, 2: onlytax} sets onlytax, {1: onlytax,
                // 2: allamount} gives the mismatch error, and {1: onlytax, 2: noprestyle} gives
                // the no-style error.
                if (paramMap != null && paramMap.size() > 0) {
                    // 判断是否包含noprestyle 预开票方式
                    if (paramMap.containsValue("noprestyle")) {
                        String containsNotPreInvoiceTip = String.format(ResManager.loadKDString("物料明细行“结算组织”无预开票方式，请联系财务人员。",
                                "SmContractPreInvoicingValidator_2", "scmc-conm-opplugin"));
                        this.addMessage(extend, containsNotPreInvoiceTip, ErrorLevel.Error);
                    } else if (paramMap.containsValue("onlytax") && paramMap.containsValue("allamount")) {
                        String paramNotSameTip = String.format(ResManager.loadKDString("物料明细行“结算组织”的预开票方式不一致，请联系财务人员确认。",
                                "SmContractPreInvoicingValidator_1", "scmc-conm-opplugin"));
                        this.addMessage(extend, paramNotSameTip, ErrorLevel.Error);
                    } else if (paramMap.containsValue("onlytax") && !paramMap.containsValue("allamount")) {
                        getOption().setVariableValue("PreOriginalParam", "onlytax");
                    } else if (!paramMap.containsValue("onlytax") && paramMap.containsValue("allamount")) {
                        getOption().setVariableValue("PreOriginalParam", "allamount");
                    } else {
                        // The map holds only values other than the three known styles.
                        this.addMessage(extend, noParamTip, ErrorLevel.Error);
                    }
                } else {
                    this.addMessage(extend, noParamTip, ErrorLevel.Error);
                }
            } catch (KDException ke) {
                // Platform exceptions are logged at info level and all others at error level. In
                // both cases the stack trace text itself becomes the bill's error message.
                String kdExcMsg = ExceptionUtils.getExceptionStackTraceMessage(ke);
                logger.info("调用 应收 PreOriginalParamService接口获取参数异常，返回为：" + kdExcMsg);
                this.addMessage(extend, kdExcMsg, ErrorLevel.Error);
            } catch (Exception e) {
                String excMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("调用 应收 PreOriginalParamService接口获取参数异常，返回为：" + excMsg);
                this.addMessage(extend, excMsg, ErrorLevel.Error);
            }
        } else {
            this.addMessage(extend, noParamTip, ErrorLevel.Error);
        }
    }




}
