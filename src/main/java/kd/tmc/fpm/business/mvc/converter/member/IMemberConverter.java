package kd.tmc.fpm.business.mvc.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度成员的存储对象转为成员树
 */
public interface IMemberConverter {

    /** The members as trees: a member whose parent is not among them is a root. */
    List<DimMember> convertToMemberTree(List<DynamicObject> members);
}
