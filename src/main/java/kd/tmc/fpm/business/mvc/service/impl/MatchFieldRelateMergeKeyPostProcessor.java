/*
 * Drops duplicate control parameters from the list in place. Each parameter gets a merge key made
 * of bill entity, bill id, system id and its dimension entries, and only the first parameter with
 * a given key stays.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 以单据、体系与各维度成员组成合并键；同一单据落到同一计划数据上的参数只留一个
 */
public class MatchFieldRelateMergeKeyPostProcessor implements IControlExecuteParamPostProcessor {
    @Override
    public void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params) {
        Set<String> seen = new HashSet<>();
        params.removeIf(param -> {
            String dims = param.getDimensionValueMap().entrySet().stream().map(e -> e.getKey().getNumber() + "=" + e.getValue())
                    .collect(Collectors.joining(","));
            // For example, entity X, bill 1001, system 7 and dims A=1, B=2 give X|1001|7|A=1,B=2;
            // the dims part follows the map's iteration order.
            param.setMergeKey(String.join("|", param.getBillEntity(), String.valueOf(param.getBizBillId()), String.valueOf(param.getSystemId()), dims));
            // Every parameter, removed or not, keeps the key set on it; a later parameter whose
            // key was already seen is removed.
            return !seen.add(param.getMergeKey());
        });
    }
}
