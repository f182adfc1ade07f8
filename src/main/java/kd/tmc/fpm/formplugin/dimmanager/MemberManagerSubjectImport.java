/*
 * Customizes batch import of subject-type dimension members. beforeSave handles each row in turn:
 * setDefaultValue edits the row's data map in place, filling the system, dimension, org, parent
 * id, defaults and audit fields. checkImportType then checks the row against existing subjects
 * according to the chosen import mode, and an exception from either step logs the row as failed
 * and drops it from the batch. After the platform saves the remaining rows, afterImportOp marks
 * every saved member that has children as non-leaf.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

public class MemberManagerSubjectImport extends BatchImportPlugin {
    /**
     * 新增
     */
    protected static final String NEW = "new";
    /**
     * 更新
     */
    protected static final String OVERRIDE = "override";
    /**
     * 优先更新，更新失败时新增
     */
    protected static final String OVERRIDE_NEW = "overridenew";

    /**
     * 默认作为覆盖保存的条件字段列表
     */
    private static final List<String> KEY_FIELDS_BY_SYSTEM = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            // checkImportType accepts the user's replacement keys when they contain both entries
            // of this list, or both entries of KEY_FIELDS_BY_SYS_MANAGE.
            add("bodysystem");
            add("number");
        }
    };

    /**
     * 默认作为覆盖保存的条件字段列表
     */
    private static final List<String> KEY_FIELDS_BY_SYS_MANAGE = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("bodysysmanage");
            add("number");
        }
    };

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // setDefaultValue must run before checkImportType, because it fills bodysystem from
        // bodysysmanage when only the latter is given and turns parent into an id map, and
        // checkImportType reads both. ctx.getOption() supplies the import type and key fields.
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();

        while (it.hasNext()) {
            // The message is reset for each row so a failure on one row does not mark the next
            // one.
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            try {
                Map<String, Object> importData = setDefaultValue(data);
                checkImportType(importData, ctx.getOption());
            } catch (Exception exc) {
                // Falling back to toString keeps the message non-empty for exceptions that carry
                // no message, so such rows are still logged and removed.
                message = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                // A row is dropped when processing it throws; otherwise it stays in the batch.
                if (StringUtils.isNotEmpty(message)) {
                    logger.log(rowdata.getStartIndex(), message).fail();
                    // Removing through the iterator, not the list, keeps the loop from failing
                    // with ConcurrentModificationException.
                    it.remove();
                }
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = super.save(rowdatas, logger);
        // The result data is treated as a list of maps, one per saved row, each carrying the saved
        // id.
        List<Map<String, Object>> datas = (ArrayList<Map<String, Object>>) apiResult.getData();
        this.afterImportOp(datas);
        return apiResult;
    }

    /**
     * 引入后的处理，有下级的成员更新为非明细
     *
     * @param datas 引入保存后的结果集
     */
    private void afterImportOp(List<Map<String, Object>> datas) {

        // isleaf defaults to true when the file leaves it empty, so this pass sets isleaf to false
        // on any saved member that some fpm_member row names as its parent. It costs one exists
        // query per saved id, plus a full load for each one that has children.
        List<DynamicObject> needSaveDynamicObjectLists = new ArrayList<>(0);
        List<Object> pkIds = datas.stream().map(item -> item.get("id")).collect(Collectors.toList());

        pkIds.forEach(pkId -> {
            boolean isexists = QueryServiceHelper.exists("fpm_member",
                    new QFilter[] { new QFilter("parent.id", "=", pkId) });
            if (isexists) {
                DynamicObject needSaveDynamicObjects = TmcDataServiceHelper.loadSingle(pkId,
                        EntityMetadataCache.getDataEntityType("fpm_member"));
                needSaveDynamicObjects.set("isleaf", Boolean.FALSE);
                needSaveDynamicObjectLists.add(needSaveDynamicObjects);
            }
        });

        // All updates go out in a single save, and none when no saved member has children or datas
        // is empty.
        if (needSaveDynamicObjectLists.size() > 0) {
            SaveServiceHelper.save(needSaveDynamicObjectLists.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查引入方式
     *
     * @param data    保存数据
     * @param options 引入相关参数，名称，是否更新等
     */
    private void checkImportType(Map<String, Object> data, Map<String, Object> options) {
        // String.valueOf turns a missing option into the text null, which matches neither update
        // mode, so such rows take the duplicate check like a plain new import.
        Object importType = options.get("importtype");
        // 引入方式为“更新”或“优先更新，更新失败时新增”时，进行是否更新、更新失败时新增校验，否则进行重复数据判断
        if (!(OVERRIDE.equals(String.valueOf(importType)) || OVERRIDE_NEW.equals(String.valueOf(importType)))) {
            List<QFilter> filters = new ArrayList<>(3);
            Map<String, Object> bodysystemMap = (Map<String, Object>) data.get("bodysystem");
            // importprop names the property the row used to identify the system, and the map holds
            // that property's value under the same key; with importprop number and number X the
            // filter becomes bodysystem.number = X.
            filters.add(new QFilter(String.join(".", "bodysystem",
                    bodysystemMap.get("importprop").toString()), "=", bodysystemMap.get(bodysystemMap.get("importprop"))));
            filters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            filters.add(new QFilter("number", "=", data.get("number").toString()));
            boolean exits = QueryServiceHelper.exists("fpm_member", filters.toArray(new QFilter[0]));
            if (exits) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("引入失败，本次新增%s科目编码在体系内已存在，请确认后再次操作!", "MemberManagerSubjectImport_6", "tmc-fpm-formplugin"),
                                data.get("number").toString()));
            }
        } else {
            Object keyFields = options.get("KeyFields");
            String fields = String.valueOf(keyFields);
            List<String> overrideField = new ArrayList<>(1);
            List<String> existDefKeyFields = new ArrayList<>(1);
            if (StringUtils.isNotEmpty(fields)) {
                String[] field = fields.split(",");
                // Both lists start from the same split with blanks dropped; overrideField keeps
                // the user's entries as given, while existDefKeyFields is merged with the required
                // keys to test coverage.
                overrideField = Arrays.stream(field).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                existDefKeyFields = Arrays.stream(field).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            }

            existDefKeyFields.addAll(KEY_FIELDS_BY_SYSTEM);
            existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
            // Adding the required keys and dropping duplicates leaves the size unchanged only when
            // the user's list already held them all. With number,bodysystem the count is 2 against
            // 2 and the keys pass. With bodysysmanage,number it is 3 against 2, so removeAll drops
            // number and bodysystem, adding the manage keys gives bodysysmanage,number at 2
            // against 2, and the keys pass. With number alone both tests fail.
            if (existDefKeyFields.size() != overrideField.size()) {
                existDefKeyFields.removeAll(KEY_FIELDS_BY_SYSTEM);
                existDefKeyFields.addAll(KEY_FIELDS_BY_SYS_MANAGE);
                existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
                if (existDefKeyFields.size() != overrideField.size()) {
                    throw new KDBizException(ResManager.loadKDString("数据替换规则的唯一值中应包含体系、维度类型、编码",
                            "MemberManagerSubjectImport_1", "tmc-fpm-formplugin"));
                }
            }

            List<QFilter> filters = new ArrayList<>(overrideField.size());
            Map<String, Object> bodysystemMap = (Map<String, Object>) data.get("bodysystem");
            filters.add(new QFilter(String.join(".", "bodysystem",
                    bodysystemMap.get("importprop").toString()), "=", bodysystemMap.get(bodysystemMap.get("importprop"))));
            filters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            // Each key field narrows the lookup: base-data values, held as maps, are matched
            // through their importprop like the system, plain strings match directly, and values
            // of any other type add no filter.
            for (String field : overrideField) {
                Object fieldObject = data.get(field);
                if (fieldObject instanceof Map) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(
                            new QFilter(String.join(".", field, fieldMap.get("importprop").toString()), "=", fieldMap.get(fieldMap.get("importprop"))));
                } else if (fieldObject instanceof String) {
                    String fieldString = (String) fieldObject;
                    filters.add(new QFilter(field, "=", fieldString));
                }
            }
            if (filters.isEmpty() != true) {
                DynamicObject findMem = BusinessDataServiceHelper.loadSingle("fpm_membersubject", "id,bodysystem,parent,status",
                        filters.toArray(new QFilter[0]));
                if (findMem != null) {
                    // 科目已被资金计划模板引用时，不允许修改上级科目
                    QFilter tQFilter = new QFilter("model", "=", findMem.getLong("bodysystem.id"));
                    tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in", new Object[]{ findMem.getPkValue() });
                    if(QueryServiceHelper.exists("fpm_template", new QFilter[]{ tQFilter })) {
                        DynamicObject parentFromDb = findMem.getDynamicObject("parent");
                        Map<String, Object> parentMap = (Map<String, Object>) data.get("parent");
                        // parentMap here is already the id map built by setDefaultValue. Gaining
                        // or losing a parent is rejected first, so the id comparison below only
                        // runs when both sides have one.
                        if((null != parentFromDb && null == parentMap) || (null == parentFromDb && null != parentMap)) {
                            throw new KDBizException(ResManager.loadKDString("如果科目关联了资金计划模板，则不允许修改上级科目", "MemberManagerSubjectImport_4", "tmc-fpm-formplugin"));
                        }
                        if(null != parentFromDb && parentFromDb.getLong("id") != Long.parseLong(parentMap.get("id").toString())) {
                            throw new KDBizException(ResManager.loadKDString("如果科目关联了资金计划模板，则不允许修改上级科目", "MemberManagerSubjectImport_4", "tmc-fpm-formplugin"));
                        }
                    }
                    // The matched record is saved straight away with the save status, inside
                    // beforeSave and before the platform saves the imported row.
                    findMem.set("status", BillStatusEnum.SAVE.getValue());// 更新状态为暂存
                    SaveServiceHelper.save(new DynamicObject[] { findMem });
                } else if (OVERRIDE.equals(String.valueOf(importType))) {
                    throw new KDBizException(ResManager.loadKDString("更新的数据不存在", "MemberManagerSubjectImport_5", "tmc-fpm-formplugin"));
                }
            }
        }
    }

    /**
     * 设基础数据定默认值，如果有不符合项，直接抛出KDBizException，并在上一级中捕获记录
     */
    private Map<String, Object> setDefaultValue(Map<String, Object> importData) {
        // Both system fields end up holding the same map: bodysystem wins when both are given, and
        // bodysysmanage fills in when it is the only one; with neither, the row fails.
        Map<String, Object> bodysystem = (Map<String, Object>) importData.get("bodysystem");
        Map<String, Object> bodysysmanage = (Map<String, Object>) importData.get("bodysysmanage");
        if (bodysystem == null && bodysysmanage != null) {
            bodysystem = bodysysmanage;
            importData.put("bodysystem", bodysysmanage);
        } else if (bodysystem != null) {
            importData.put("bodysysmanage", bodysystem);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("体系为必要字段，请填写正确的体系", "MemberManagerSubjectImport_0", "tmc-fpm-formplugin"));
        }
        String dimtype = DimsionEnums.SUBJECT.getNumber();
        importData.put("dimtype", dimtype);
        // 获取维度
        List<QFilter> qFilters = new ArrayList<>(2);
        // This finds the dimension of this system whose basedata is the subject type, and its id
        // is what the row stores. A system with no such dimension fails with the same message as a
        // missing system.
        qFilters.add(new QFilter(String.join(".", "bodysystem",
                bodysystem.get("importprop").toString()), "=", bodysystem.get(bodysystem.get("importprop"))));
        qFilters.add(new QFilter("basedata", "=", dimtype));
        DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "id,number,name",
                qFilters.toArray(new QFilter[0]));
        if (dimension != null) {
            Map<String, Object> mapDimension = new HashMap<>();
            mapDimension.put("id", dimension.getLong("id"));
            importData.put("dimension", mapDimension);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("体系为必要字段，请填写正确的体系", "MemberManagerSubjectImport_0", "tmc-fpm-formplugin"));
        }

        // 按体系带出组织
        Object importProp = bodysystem.get("importprop");
        // Org is looked up on the system property that importprop names, and only the first match
        // is taken. No match leaves org unset.
        Object importPropValue = bodysystem.get(String.valueOf(importProp));
        DynamicObject[] bodySysObjs = BusinessDataServiceHelper.load("fpm_bodysysmanage", "id,number,org",
                new QFilter[] { new QFilter(String.valueOf(importProp), "=", importPropValue) }, "", 1);
        if (bodySysObjs != null && bodySysObjs.length > 0) {
            DynamicObject bodySysManager = bodySysObjs[0];
            Map<String, Object> mapOrg = new HashMap<>(2);
            // Only the org id is copied, so the row carries org as an id map like the other
            // references.
            mapOrg.put("id", bodySysManager.getLong("org.id"));
            importData.put("org", mapOrg);
        }

        // nanoTime grows across the rows of one run within a JVM, so members imported later get a
        // larger serial.
        importData.put("serial", System.nanoTime()); // 排序号：用当前纳秒作为排序基准
        // 状态
        importData.put("status", BillStatusEnum.AUDIT.getValue());
        Object defVal = importData.get("enable");
        // 是否启用，默认为已启用
        if (defVal == null) {
            importData.put("enable", 1);
        }
        // 层级，默认为1
        defVal = importData.get("level");
        if (defVal == null) {
            importData.put("level", 1);
        }

        // 默认为明细
        defVal = importData.get("isleaf");
        if (defVal == null) {
            importData.put("isleaf", true);
        }
        // 计算方式
        importData.remove("formulavalue");
        importData.remove("formula");
        defVal = importData.get("ways");
        if (defVal == null) {
            // isleaf is read through its text, so Boolean true or the string true picks manual
            // input, and anything else, such as 1 or false, picks summary item.
            if (Boolean.parseBoolean(importData.get("isleaf").toString())) {
                importData.put("ways", WaysEnum.MANUAL_INPUT.getValue());// 则默认是手工录入
            } else {
                importData.put("ways", WaysEnum.SUMMARY_ITEM.getValue());// 则默认是汇总项
            }
        } else {
            // 不是公式项时清空公式
            if (!WaysEnum.FORMULA_TERM.getValue().equals(defVal)) {
                importData.put("formulavalue", null);
                importData.put("formula", null);
            }
        }

        // 流向
        defVal = importData.get("flow");
        // The end-term check for a linked opening subject is made only when flow is filled in.
        if (defVal == null) {
            importData.put("flow", FlowEnum.BALANCE.getValue());// 如果没有默认是余额
        } else {
            // 期末科目需要关联期初科目
            Object beginorendmark = importData.get("beginorendmark");
            if (beginorendmark != null && BeginOrEndMarkEnum.END_TERM.getValue().equals(beginorendmark.toString())) {
                if (importData.get("linksubject") == null) {
                    throw new KDBizException(ResManager.loadKDString("当选择选择期末时，需要填写关联期初科目", "MemberManagerSubjectImport_2",
                            "tmc-fpm-formplugin"));
                }
            }
        }
        // 编号
        defVal = importData.get("number");
        importData.put("number", defVal);
        // 长编码默认为编码
        defVal = importData.get("longnumber");
        if (defVal == null) {
            importData.put("longnumber", importData.get("number"));
        }
        // 全称默认为名称
        defVal = importData.get("fullname");
        if (defVal == null) {
            importData.put("fullname", importData.get("name"));
        }
        // 获取上级对象
        Map<String, Object> parent = (Map<String, Object>) importData.get("parent");
        if (parent != null) {
            qFilters.clear();
            qFilters.add(new QFilter(String.join(".", "bodysystem",
                    bodysystem.get("importprop").toString()), "=", bodysystem.get(bodysystem.get("importprop"))));
            qFilters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            qFilters.add(new QFilter("number", "=", parent.get("number").toString()));
            // Excluding the row's own number keeps a subject from being resolved as its own
            // parent. The match is limited to subjects of the same system, and its id replaces the
            // number the file gave.
            qFilters.add(new QFilter("number", "!=", importData.get("number").toString()));
            DynamicObject parentMem = QueryServiceHelper.queryOne("fpm_member", "id",
                    qFilters.toArray(new QFilter[0]));
            if (parentMem != null) {
                Map<String, Object> mapParent = new HashMap<>();
                mapParent.put("id", parentMem.getLong("id"));
                importData.put("parent", mapParent);
            } else {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("引入失败，上级科目%s填写不正确，请确认后再次操作!", "MemberManagerSubjectImport_3",
                                        "tmc-fpm-formplugin"), parent.get("number").toString()));
            }
        } else {
            // An absent parent is stored explicitly as null, which checkImportType reads as no
            // parent.
            importData.put("parent", null);
        }

        Date bizDate = new Date();
        // Creation and modification share one timestamp and one user map, taken from the current
        // request context.
        importData.put("createtime", bizDate);
        importData.put("modifytime", bizDate);
        Map<String, String> mapUser = new HashMap<>();
        mapUser.put("id", RequestContext.get().getUserId());
        importData.put("creator", mapUser);
        importData.put("modifier", mapUser);
        importData.put("sourceid", 0);
        importData.put("sourceparentid", 0);

        return importData;
    }

}
