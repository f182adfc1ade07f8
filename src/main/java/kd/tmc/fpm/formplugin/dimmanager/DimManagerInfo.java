/*
 * Serializable holder for the current model, dimension and member, each built from an id string.
 * Each setter rebuilds its info object only when none is held or the id differs. A member is built
 * with the current dimension's member model, so a dimension must be set before setMember is
 * called.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

/**
 * @Description 维度管理辅助类，方便获取参数
 **/
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 3597236289118883475L;

    private ModelInfo model;

    public ModelInfo getModel() {
        return model;
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public MemberInfo getMember() {
        return member;
    }

    private DimensionInfo dimension;

    private MemberInfo member;

    public DimManagerInfo() {
    }

    //调用一次实例化所有参数
    public DimManagerInfo(String modelId, String dimensionId, String memberId) {
        this.model = new ModelInfo(modelId);
        this.dimension = new DimensionInfo(dimensionId);
        // The dimension is built first because the member needs its member model.
        this.member = new MemberInfo(memberId, dimension.getMembermodel());
    }

    //实例化模型参数
    public void setModel(String modelid) {
        // Calling again with the same id keeps the existing ModelInfo instance.
        if (this.model == null || !modelid.equals(this.model.getId())) {
            this.model = new ModelInfo(modelid);
        }
    }

    //实例化维度参数
    public void setDimension(String dimensionId) {
        // A null or empty id clears the dimension, while the current member is kept.
        if (dimensionId != null && dimensionId.length() >= 1) {
            if (this.dimension == null || !dimensionId.equals(this.dimension.getId())) {
                this.dimension = new DimensionInfo(dimensionId);
            }
        } else {
            this.dimension = null;
        }
    }

    //实例化成员参数
    public void setMember(String memId) {
        if (this.member == null || !memId.equals(this.member.getId())) {
            // Precondition: a dimension must be held here, because its member model is read
            // without a null check.
            String membermodel = this.dimension.getMembermodel();
            this.member = new MemberInfo(memId, membermodel);
        }
    }

    //删除成员
    public void setMemberNull() {
        // Clearing the member forces the next setMember call to build a new MemberInfo, even for
        // the same id.
        this.member = null;
    }

}
