/*
 * Checks that purchase contract rows whose material requires approved suppliers are covered by an
 * active source list for the contract's organization and supplier on its business start date. For
 * each bill, a first pass collects material master ids and group ids from eligible rows, and one
 * query to pm_sourcelist fetches matching entries. The results are split into covered material ids
 * and covered group ids. A second pass over the same rows, with the same eligibility test, reports
 * each eligible row covered by neither, with its 1-based row number.
 */
package kd.scmc.conm.validation.contract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 启用“填报时控制”的合同物料是否满足货源控制
 *
 */
public class PurContractSouceControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        int length = dataEntities.length;
        for (int i = 0; i < length; i++) {
            ExtendedDataEntity data = dataEntities[i];
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject supplier = bill.getDynamicObject("supplier");
            Date biztimebegin = bill.getDate("biztimebegin");

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // All four header values and a non-empty row list are needed to build the query;
            // otherwise the bill is skipped without errors.
            if (org == null || supplier == null || biztimebegin == null || entrys == null || entrys.isEmpty()) {
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            Long supplierId = (Long) supplier.getPkValue();
            // Sized to the row count, the most either list can hold; duplicates do no harm since
            // the ids only feed an "in" filter.
            List<Long> materialIds = new ArrayList<>(entrys.size());
            // 物料分组
            List<Long> materialGroupIds = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                String entryChangeType = entry.getString("billentrychangetype");
                // 物料基本页签没有启用- 填报时控制 不处理
                if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType) || material == null || !material.getBoolean("isapprovedsupplier")) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                if (master == null) {
                    continue;
                }
                materialIds.add((Long) master.getPkValue());

                // 物料分组
                DynamicObject group = master.getDynamicObject("group");
                if (group != null) {
                    materialGroupIds.add((Long) group.getPkValue());
                }
            }

            // No eligible row means no query and no error for this bill.
            if (materialIds.isEmpty()) {
                continue;
            }
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
            // These two filters keep only entries valid on the start date, both bounds inclusive:
            // an entry running from the 1st to the 31st matches a start date of the 31st.
            QFilter effectDateFilter = new QFilter("entryentity.effectdate", "<=", biztimebegin);
            QFilter expiryDateFilter = new QFilter("entryentity.expirydate", ">=", biztimebegin);
            QFilter combinedFilter = null;
            QFilter typeAFilter = new QFilter("entryentity.type", "=", "A");
            QFilter materialFilter = new QFilter("entryentity.material.masterid", "in", materialIds);
            // 适用状态=“是”
            QFilter frozenFilter = new QFilter("entryentity.frozenstatus", "=", "A");
            // Type A entries match by material master id and type B entries by material group; the
            // group branch is added only when some row has a group, so no "in" filter gets an
            // empty list.
            if (materialGroupIds.isEmpty()) {
                combinedFilter = typeAFilter.and(materialFilter);
            } else {
                QFilter typeBFilter = new QFilter("entryentity.type", "=", "B");
                QFilter materialSortFilter = new QFilter("entryentity.materialsort", "in", materialGroupIds);

                combinedFilter = typeAFilter.and(materialFilter).or(typeBFilter.and(materialSortFilter));
            }

            // The filters in the array are applied together; the type condition is the only OR,
            // and the type, material and materialsort columns are aliased so rows can be read by
            // those names below.
            DynamicObjectCollection sourceListRows =
                    QueryServiceHelper.query("pm_sourcelist",
                            "id,org,supplier,status,enable,"
                                    + "entryentity.type type,entryentity.material.masterid material,"
                                    + "entryentity.materialsort materialsort,"
                                    + "entryentity.effectdate,entryentity.expirydate",
                            new QFilter[] {statusFilter, enableFilter, orgFilter, supplierFilter, effectDateFilter,
                                    expiryDateFilter, combinedFilter, frozenFilter});

            List<Object> materials = null;
            List<Object> materialsorts = null;
            // With no source-list rows both lists stay null, so every eligible row falls through
            // to the error.
            if (sourceListRows != null && !sourceListRows.isEmpty()) {
                int size = sourceListRows.size();
                materials = new ArrayList<>(size);
                materialsorts = new ArrayList<>(size);
                for (DynamicObject dyn : sourceListRows) {
                    String type = dyn.getString("type");
                    // 物料
                    if ("A".equals(type)) {
                        Long id = dyn.getLong("material");
                        if (id != null) {
                            materials.add(id);
                        }
                    } else if ("B".equals(type)) {
                        Long id = dyn.getLong("materialsort");
                        if (id != null) {
                            materialsorts.add(id);
                        }
                    }
                }
            }

            // Index j supplies the reported row number, j + 1.
            for (int j = 0; j < entrys.size(); j++) {
                DynamicObject entry = entrys.get(j);
                DynamicObject material = entry.getDynamicObject("material");
                String entryChangeType = entry.getString("billentrychangetype");
                // 物料基本页签没有启用- 填报时控制 不处理
                if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType) || material == null || !material.getBoolean("isapprovedsupplier")) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                if (master != null) {
                    Object masterPkValue = master.getPkValue();

                    // A row passes when a type A entry lists its material master, or else when a
                    // type B entry lists its material group.
                    if (materials != null && materials.contains(masterPkValue)) {
                        continue;
                    }
                    DynamicObject group = master.getDynamicObject("group");
                    if (group != null) {
                        Object groupPkValue = group.getPkValue();
                        if (materialsorts != null && materialsorts.contains(groupPkValue)) {
                            continue;
                        }

                    }
                }
                // 报错
                this.addMessage(data,
                        String.format(ResManager.loadKDString("第%1$s行“物料明细”不满足“货源控制”。",
                                "PurContractSouceControlValidator_0", "scmc-conm-opplugin"), j + 1),
                        ErrorLevel.Error);
            }
        }

    }

}
