/*
 * Checks the supplier fields of each bill against its organization. The ordering supplier must be
 * present, and each supplier role that is filled must be assigned to the organization and have the
 * matching business function. A business type whose domain is "6" also requires a VMI-enabled
 * ordering supplier, and a provider contact must be a valid contact of the provider supplier.
 * preparePropertys adds these fields to the set of properties the framework loads. The instance
 * map tempCache is shared across all bills of a run, so repeated organizations, suppliers and
 * business types are not queried again.
 */
package kd.scmc.conm.validation.contract;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

public class SupplierValidator extends AbstractValidator {
    /**
     * Holds two kinds of entries. Keys "<orgId>_supplierOrgFilter" map to a QFilter. Keys
     * "<prefix>_<pk>" map to a loaded DynamicObject, and only found records are stored.
     */
    private Map<String, Object> tempCache = new HashMap<>();

    /**
     * 确定需要校验的字段
     */
    @Override
    public Set<String> preparePropertys() {

        // The inherited set may be null, so a fresh set is used in that case.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }

        preparePropertys.add("org");
        preparePropertys.add("supplier");
        preparePropertys.add("providersupplier");
        preparePropertys.add("invoicesupplier");
        preparePropertys.add("receivesupplier");
        preparePropertys.add("linkman");
        preparePropertys.add("providerlinkman");
        preparePropertys.add("type");
        return preparePropertys;
    }


    @Override
    public void validate() {
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill == null) {
                continue;
            }
            // 采购组织
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an organization is skipped entirely, so it gets no supplier error
            // either.
            if (org == null) {
                continue;
            }
            // 订货供应商
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // When the ordering supplier is missing, this is the only check made for the bill.
            if (supplier == null) {
                String errMsg = ResManager.loadKDString("订货供应商不能为空。", "SupplierValidator_0", "scmc-conm-opplugin");
                this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
            } else {
                // 供货供应商
                DynamicObject providersupplier = bill.getDynamicObject("providersupplier");
                //结算供应商
                DynamicObject invoicesupplier = bill.getDynamicObject("invoicesupplier");
                //收款供应商
                DynamicObject receivesupplier = bill.getDynamicObject("receivesupplier");
                // 校验是否为供应商并且业务职能为采购
                if (supplier != null) {
                    // Each role is checked in two steps: assignment to the organization, then a
                    // business function code. Ordering maps to PURCHASE, provider to DELIVER,
                    // invoice to INVOICE and receive to RECEIVE.
                    this.validSupplier(dataEntity, "supplier", org, supplier);
                    this.validBizFunction(dataEntity, supplier, "PURCHASE");
                }
                // 校验是否为供应商，并且业务职能为供货
                if (providersupplier != null) {
                    this.validSupplier(dataEntity, "providersupplier", org, providersupplier);
                    this.validBizFunction(dataEntity, providersupplier, "DELIVER");
                }

                // 校验是否为供应商，并且业务职能为结算
                if (invoicesupplier != null) {
                    this.validSupplier(dataEntity, "invoicesupplier", org, invoicesupplier);
                    this.validBizFunction(dataEntity, invoicesupplier, "INVOICE");
                }

                // 校验是否为供应商，并且业务职能为收款
                if (receivesupplier != null) {
                    this.validSupplier(dataEntity, "receivesupplier", org, receivesupplier);
                    this.validBizFunction(dataEntity, receivesupplier, "RECEIVE");
                }

                // 判断订货供应商是否为可VMI供应商
                if (!MetadataUtils.checkProperty(supplier, "enablevmi")) {
                    // The supplier reference is reloaded only when it does not carry enablevmi.
                    supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,number,enablevmi");
                }
                DynamicObject type = bill.getDynamicObject("type");
                DynamicObject bizType;
                if (type != null) {
                    bizType = type.getDynamicObject("biztype");
                    if (bizType != null) {
                        // The business type is matched by masterid and cached under
                        // "biztype_<pk>".
                        QFilter[] bizqFilters = new QFilter[]{new QFilter("masterid", "=", bizType.getPkValue())};
                        bizType = this.getCacheDynamicObject("biztype", "bd_biztype", "id,status,enable,domain", bizqFilters, bizType);
                        if (bizType != null && "6".equals(bizType.getString("domain")) && !supplier.getBoolean("enablevmi")) {
                            String errMsg = String.format(ResManager.loadKDString("供应商“%1$s”不是可VMI供应商。", "SupplierValidator_3", "scmc-conm-opplugin"), supplier.getString("number"));
                            this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
                        }
                    }
                }

                DynamicObject provideLinkMan = bill.getDynamicObject("providerlinkman");
                // The contact is checked only when both the contact and the provider supplier are
                // filled.
                if (provideLinkMan != null && providersupplier != null) {
                    Set<Long> ids = getAllLinkMans(providersupplier);
                    if (!ids.contains(provideLinkMan.getPkValue())) {
                        String errMsg = String.format(ResManager.loadKDString("供货联系人“%1$s”不是当前供货供应商“%2$s”的有效联系人。", "SupplierValidator_4", "scmc-conm-opplugin"),
                                provideLinkMan.getString("contactperson"), providersupplier.getString("number"));
                        this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
                    }
                }
            }
        }
    }

    private void validSupplier(ExtendedDataEntity data, String proName, DynamicObject org, DynamicObject otherSupplier) {
        if (org == null || otherSupplier == null) {
            return;
        }
        QFilter supplierOrgFilter;

        // The organization filter is built once per organization and reused for every supplier
        // role and every bill.
        supplierOrgFilter = (QFilter) this.tempCache.get(org.getPkValue() + "_supplierOrgFilter");
        if (supplierOrgFilter == null) {
            supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
            this.tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", otherSupplier.getPkValue()), supplierOrgFilter};
        // Because otherSupplier is never null here, the cache branch keyed by proName, the org and
        // the supplier key is used; a cache miss queries with both filters.
        DynamicObject dbSupplier = this.getCacheDynamicObject(proName + "_" + org.getPkValue(), "bd_supplier", "id,bizfunction,", qFilters, otherSupplier);
        // A null result means no supplier with this id passed the organization filter. Misses are
        // not cached, so they are queried again on later bills.
        if (dbSupplier == null) {
            String errMsg = String.format(ResManager.loadKDString("供应商“%1$s”未分配给采购组织“%2$s”。",
                    "SupplierValidator_8", "scmc-conm-opplugin"), otherSupplier.getString("number"), org.getString("number"));
            this.addMessage(data, errMsg, ErrorLevel.Error);
        }
    }


    //校验供应商是否具有对应的业务职能
    private void validBizFunction(ExtendedDataEntity data, DynamicObject supplier, String function) {
        if (supplier == null) {
            return;
        }
        // The supplier is reloaded when either needed property was not loaded with the reference.
        if (!MetadataUtils.checkProperty(supplier, "bizfunction") || !MetadataUtils.checkProperty(supplier, "purchasehold")) {
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,number,bizfunction,purchasehold");
        }
        // result stays TRUE unless a case clears it, so an unknown function code passes silently.
        String funcName = "";
        Boolean result = Boolean.TRUE;
        String errMsg;
        String supplierNumber;
        String bizFunction;

        switch (function) {
            // PURCHASE writes its own message and returns. It also fails when purchasehold is set,
            // even if code "1" is present.
            case "PURCHASE":
                bizFunction = supplier.getString("bizfunction");
                if (!StringUtils.isEmpty(bizFunction) && bizFunction.contains("1") && !supplier.getBoolean("purchasehold")) {
                    return;
                }
                errMsg = ResManager.loadKDString("订货供应商“%s”无采购职能或采购已冻结。","SupplierValidator_2", "scmc-conm-opplugin");
                this.addMessage(data, String.format(errMsg, supplier.getString("number")), ErrorLevel.Error);
                return;
            // The codes are matched as substrings of bizfunction; for example, "1,4" passes
            // PURCHASE and DELIVER but fails INVOICE.
            case "INVOICE":
                bizFunction = supplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
                    funcName = ResManager.loadKDString("结算","SupplierValidator_5", "scmc-conm-opplugin");
                    result = Boolean.FALSE;
                }
                break;
            case "RECEIVE":
                bizFunction = supplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
                    funcName = ResManager.loadKDString("收款","SupplierValidator_6", "scmc-conm-opplugin");
                    result = Boolean.FALSE;
                }
                break;
            case "DELIVER":
                bizFunction = supplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
                    funcName = ResManager.loadKDString("供货","SupplierValidator_7", "scmc-conm-opplugin");
                    result = Boolean.FALSE;
                }
                break;
            default:
                break;
        }

        // At most one message is added for each call.
        if (!result) {
            supplierNumber = supplier.getString("number");
            errMsg = ResManager.loadKDString("供应商“%1$s”不是具有“%2$s”职能的供应商。",
                    "SupplierValidator_9", "scmc-conm-opplugin");
            this.addMessage(data, String.format(errMsg, supplierNumber, funcName), ErrorLevel.Error);
        }
    }

    /**
     * With a null dyn, this method always queries. Otherwise it first looks up "<propName>_<dyn
     * pk>". Both branches store the loaded record under its own pk, so a later hit needs that pk
     * to equal dyn's pk. A null result is never stored.
     */
    private DynamicObject getCacheDynamicObject(String propName, String entityName,
                                                String selectProperties, QFilter[] qFilters, DynamicObject dyn) {
        if (dyn == null) {
            DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
            if (value != null) {
                this.tempCache.put(propName + "_" + value.getPkValue(), value);
            }
            return value;
        } else {
            DynamicObject value = (DynamicObject) this.tempCache.get(propName + "_" + dyn.getPkValue());
            if (value == null) {
                value = BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, qFilters);
                if (value != null) {
                    this.tempCache.put(propName + "_" + value.getPkValue(), value);
                }
            }

            return value;
        }
    }


    /**
     * 获取所有有效联系人
     */
    private static Set<Long> getAllLinkMans(DynamicObject supplier) {
        // A null supplier gives an empty set.
        Set<Long> ids = new HashSet<>(8);
        // 1、判断是否有供应商
        if (supplier == null)
            // 如果没有供应商
        {
            // 返回空集合
            return ids;
        }
        // 有供应商 判断供应商下是否有 分录联系人
        if (!MetadataUtils.checkProperty(supplier, "entry_linkman")) {
            // The full supplier record is reloaded only when the contact entries were not loaded
            // with the reference.
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
        }
        // 通过key获取子单据体
        DynamicObjectCollection linkmans = supplier.getDynamicObjectCollection("entry_linkman");

        // 遍历联系人
        for (DynamicObject linkman : linkmans) {
            // 是否无效
            boolean invalid = linkman.getBoolean("invalid");
            // 如果有效
            if (!invalid) {
                // 加入id集合
                ids.add((Long) linkman.getPkValue());
            }
        }
        // Contacts marked invalid are left out, so a provider contact that is marked invalid fails
        // the check made in validate.
        return ids;
    }
}
