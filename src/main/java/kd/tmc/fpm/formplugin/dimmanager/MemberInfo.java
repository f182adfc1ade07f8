/*
 * Reads one member row by id from the entity that the given dimension key maps to, and keeps its
 * number, name, level and parent as a serializable value. The key picks the table through
 * DimsionEnums, so the class works for any dimension type the enum knows. An unknown key and a
 * missing row both end in the same refresh-and-retry business exception.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 成员基础数据
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = -33535752942395897L;

    private String id;

    private String number;

    private String name;

    private String parentId;

    private String membersource;

    private String longnumber;

    private int level;


    /**
     * Leaves every field null and level at 0; the setters are the only way to fill it.
     */
    public MemberInfo(){}

    public MemberInfo(String id, String memberKey){
        // The id must be numeric, because queryMember parses it with Long.valueOf. membersource
        // and longnumber are not filled here and stay null.
        this.id = id;
        DynamicObject member = queryMember(memberKey);
        if(member == null){

            throw new KDBizException(ResManager.loadKDString("该成员已经不存在，请刷新后重试", "MemberInfo_0", "tmc-fpm-formplugin", new Object[0]));
        }
        this.number = member.getString("number");
        this.name = member.getString("name");
        this.level = member.getInt("level");
        this.parentId = member.getString("parent");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembersource() {
        return membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    private DynamicObject queryMember(String memberKey){
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "=", Long.valueOf(this.id)));
        String field = "id,number,name,level,parent";

        DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(memberKey);
        // An unrecognised key returns null without querying, and the constructor reports it the
        // same way as a deleted member.
        if(dimEnum == null){
            return null;
        }
        String matedata = dimEnum.getMetadata();

        return QueryServiceHelper.queryOne(matedata, field, qFilters.toArray(new QFilter[]{}));
    }
}
