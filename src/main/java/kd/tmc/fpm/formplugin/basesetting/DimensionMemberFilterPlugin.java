/*
 * Returns only the dimension items whose basedata is not the period dimension's number.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class DimensionMemberFilterPlugin extends FpmBaseFilterPlugin {

    @Override
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList) {
        return dbDataList.stream().filter(e -> !DimsionEnums.PERIOD.getNumber().equals(e.get("basedata"))).collect(Collectors.toList());
    }
}
