/*
 * Checks purchase and sales contract change bills on submit. One pass over dataEntities rejects
 * bills whose material rows are all cancelled. The same pass collects two sets: the framenum
 * (renewed-from number) of each renewal bill, and the billno of each bill. Two batched queries on
 * the matching contract entity then compare dates. A renewal must start after its original
 * contract ends. A changed contract must end before any renewal created from it starts. The entity
 * queried comes from the type name of the last bill read in the first pass.
 */
package kd.scmc.conm.validation.contract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 对合同信息进行校验
 *
 * 校验规则说明：
 * 1、变更单校验：单据明细不允许全部取消
 * 2、变更单校验：续签合同开始日期应晚于原合同结束日期
 *
 */
public class XContractSubmitValidator extends AbstractValidator{

    @Override
    public void validate() {
        // 存储需要变更的合同单据，续签合同
        Set<String> srcBillNoSet = new HashSet<>();
        // Holds the billno of every purchase or sales change bill, renewal or not; it is used
        // later to find renewals created from these contracts.
        Set<String> curBillNoSet = new HashSet<>();
        // 合同类型
        String srcEntityName = null;
        // 变更合同类型
        String curEntityName = null;
        // srcEntityName and curEntityName get the same value each time. After the loop they keep
        // the last bill's type name, or stay null when there are no bills, which leaves
        // downEntityName empty and skips both queries.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            srcEntityName = bill.getDataEntityType().getName();
            curEntityName = bill.getDataEntityType().getName();

            // 获取采购、销售合同变更单的原合同编号
            if("conm_xpurcontract".equals(srcEntityName) ||
                    "conm_xsalcontract".equals(srcEntityName)){
                boolean isRenew = bill.getBoolean("isrenew");
                String frameNum = bill.getString("framenum");
                // 获取续签合同原单据编号
                if(isRenew){
                    // Collected so that all original contracts are read in one query rather than
                    // one query per bill.
                    srcBillNoSet.add(frameNum);
                }
                // 获取合同变更单的单据编号
                curBillNoSet.add(bill.getString("billno"));
            }

            DynamicObject contType = bill.getDynamicObject("type");
            if (contType != null) {
                String contCtrl = contType.getString("excutecontrol");
                String conmprop = bill.getString("conmprop");
                // The empty branch falls through to the entry check. Only a bill whose conmprop is
                // "A" and whose excutecontrol matches none of the five listed values reaches
                // continue and skips that check. A bill with no type is always checked. Both sets
                // are filled before this point, so the date checks still cover skipped bills.
                if(conmprop == null || !"A".equals(conmprop) ||
                        ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)||
                        ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)||
                        ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)||
                        ExcuteControlEnum.QTY.getValue().equals(contCtrl)||
                        ExcuteControlEnum.PRICE.getValue().equals(contCtrl)){
                }else{  //  仅金额执行控制时不校验物料明细
                    continue;
                }
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            boolean isAllCancel = true;
            // Stops at the first row whose change type is not CANCEL. An empty billentry leaves
            // isAllCancel true, so a bill with no rows counts as fully cancelled.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject billEntry = entrys.get(i);
                if(ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("billentrychangetype"))){
                    continue;
                }else {
                    isAllCancel = false;
                    break;
                }
            }

            // A null from isRowCancel counts as false. The exemption applies only to
            // conm_xpurcontract, so a sales change bill with every row cancelled always gets the
            // error.
            Boolean rowCancel = XContractHelper.isRowCancel(bill.getDataEntityType().getName());
            if(rowCancel != null && rowCancel && isAllCancel && "conm_xpurcontract".equals(srcEntityName)){
                // 需要可以全部取消
            }else if(isAllCancel){
                addMessage(data,
                        ResManager.loadKDString("物料明细不允许全部取消。", "XContractSubmitValidator_0", "scmc-conm-opplugin"),
                        ErrorLevel.Error);
            }
        }


        // 获取下游合同单据类型
        String downEntityName = "";
        // Any other type leaves downEntityName empty, which turns off both date checks.
        if("conm_xpurcontract".equals(curEntityName)){
            downEntityName = "conm_purcontract";
        }
        if("conm_xsalcontract".equals(curEntityName)){
            downEntityName = "conm_salcontract";
        }
        if(StringUtils.isNotEmpty(downEntityName) && srcBillNoSet.size() > 0){
            DynamicObjectCollection srcContracts = QueryServiceHelper.query(downEntityName, "id,billno,biztimebegin,biztimeend",
                    new QFilter("billno", QFilter.in,srcBillNoSet).toArray());
            if(srcContracts != null && srcContracts.size() > 0){
                // Keyed by the original contract's billno, which is what a renewal bill holds in
                // framenum; srcbillno is kept for the message text.
                Map<String, Map<String,Object>> map = new HashMap<>();
                for (DynamicObject srcContract : srcContracts) {
                    Map<String,Object> dateMap = new HashMap<>();
                    dateMap.put("srcbiztimebegin",srcContract.getDate("biztimebegin"));
                    dateMap.put("srcbiztimeend",srcContract.getDate("biztimeend"));
                    dateMap.put("srcbillno",srcContract.getString("billno"));
                    map.put(srcContract.getString("billno"),dateMap);
                }


                for (ExtendedDataEntity extend : dataEntities) {
                    DynamicObject bill = extend.getDataEntity();

                    // 变更单当前合同日期
                    Date bizTimeBegin = bill.getDate("biztimebegin");  //当前合同开始日期
                    Date bizTimeEnd = bill.getDate("biztimeend");

                    // Only renewals are checked against the original found by their framenum.
                    Map<String,Object> dateMap = map.get(bill.getString("framenum"));
                    // The isrenew test is needed because a non-renewal bill in the batch may carry
                    // a framenum that is a key here only because of another bill.
                    if(dateMap != null && bill.getBoolean("isrenew")){
                        Date srcBizTimeBegin = (Date) dateMap.get("srcbiztimebegin");  //原合同开始日期
                        Date srcBizTimeEnd = (Date) dateMap.get("srcbiztimeend");  //原合同结束日期
                        String srcBillNo = (String) dateMap.get("srcbillno");

                        // All four dates must be set. Otherwise the bill passes. compareTo works
                        // on full timestamps: a start equal to the original end gives 0 and fails,
                        // and a start one day later gives 1 and passes.
                        if (bizTimeBegin != null && bizTimeEnd != null && srcBizTimeBegin != null && srcBizTimeEnd != null && bizTimeBegin.compareTo(srcBizTimeEnd) <= 0) {
                            // 当前合同的开始日期不晚于续签的原合同结束日期，则提示错误
                            String formatDate = formatDate(srcBizTimeEnd);  //续签的原合同生效结束日期
                            String tip = String.format(
                                    ResManager.loadKDString("变更单原合同由“%1$s”续签生成，变更后的起始日期应晚于“%2$s”，请进行修改。", "XContractRenewValidator_0",
                                            "scmc-conm-opplugin"),srcBillNo,formatDate);
                            addMessage(extend, tip, ErrorLevel.Error);
                        }
                    }
                }
            }
        }

        // 校验下游续签合同的开始日期应晚于变更后的截止日期
        if(StringUtils.isNotEmpty(downEntityName) && curBillNoSet.size() > 0){
            // Finds renewal contracts whose framenum is the billno of one of the bills being
            // submitted.
            DynamicObjectCollection downContracts = QueryServiceHelper.query(downEntityName, "id,billno,framenum,biztimebegin,biztimeend",
                    new QFilter("framenum", QFilter.in,curBillNoSet).and(new QFilter("isrenew","=",Boolean.TRUE)).toArray());
            if(downContracts != null && downContracts.size() > 0){
                Map<String, Map<String,Object>> map = new HashMap<>();
                for (DynamicObject downContract : downContracts) {
                    Map<String,Object> dateMap = new HashMap<>();
                    dateMap.put("downbiztimebegin",downContract.getDate("biztimebegin"));
                    dateMap.put("downbiztimeend",downContract.getDate("biztimeend"));
                    dateMap.put("downbillno",downContract.getString("billno"));
                    // Keyed by framenum. When several renewals share one framenum, the later row
                    // overwrites the earlier, so only one of them is compared per bill.
                    map.put(downContract.getString("framenum"),dateMap);
                }


                for (ExtendedDataEntity extend : dataEntities) {
                    DynamicObject bill = extend.getDataEntity();

                    // 变更单当前合同日期
                    Date bizTimeBegin = bill.getDate("biztimebegin");  //当前合同开始日期
                    Date bizTimeEnd = bill.getDate("biztimeend");

                    // Looked up by the bill's own billno, which downstream renewals reference
                    // through framenum.
                    Map<String,Object> dateMap = map.get(bill.getString("billno"));
                    if(dateMap != null){
                        Date downBizTimeBegin = (Date) dateMap.get("downbiztimebegin");  //下游续签合同开始日期
                        Date downBizTimeEnd = (Date) dateMap.get("downbiztimeend");  //下游续签合同结束日期
                        String downBillNo = (String) dateMap.get("downbillno");

                        // Fails when the renewal's start is not after this bill's end. For
                        // example, if the end is moved to the renewal's start day, compareTo
                        // returns 0 and the error is raised.
                        if (bizTimeBegin != null && bizTimeEnd != null && downBizTimeBegin != null && downBizTimeEnd != null && downBizTimeBegin.compareTo(bizTimeEnd) <= 0) {
                            // 下游续签合同的开始日期不晚于当前合同的结束日期，则提示错误
                            String formatDate = formatDate(downBizTimeBegin);  //下游续签合同开始日期
                            String tip = String.format(
                                    ResManager.loadKDString("变更单原合同下游存在续签合同“%1$s”，请确保变更后的截止日期早于“%2$s”。", "XContractRenewValidator_1",
                                            "scmc-conm-opplugin"),downBillNo,formatDate);
                            addMessage(extend, tip, ErrorLevel.Error);
                        }
                    }
                }
            }
        }

    }

    /**日期格式化为yyyy-MM-dd
     */
    private String formatDate(Date date){
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state. The
        // date must be non-null; both callers pass dates already checked for null.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
