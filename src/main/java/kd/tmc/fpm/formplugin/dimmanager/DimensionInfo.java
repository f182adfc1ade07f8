/*
 * Loads one fpm_dimension record by id when the object is built, and keeps its number, name,
 * related base data and member source as a serializable value object. Because the constructor runs
 * the query itself, each new instance costs one database read and fails at once if the row is
 * gone. The setters change only the in-memory copy.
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

public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1322854471336038303L;

    private String id;

    private String number;

    private String name;

    private String membermodel;

    /**
     * This flag is not read from the database, so it stays false unless setSysDimension is called.
     */
    private boolean isSysDimension;

    private String relBaseData;

    private String memberFrom;

    /**
     * The id must be a numeric string because queryDimension parses it with Long.valueOf. A
     * missing row raises a business exception asking the user to refresh, so no half-filled object
     * is returned.
     */
    public DimensionInfo(String id){
        this.id = id;
        DynamicObject dimension = queryDimension();
        if(dimension == null){
            throw new KDBizException(ResManager.loadKDString("该维度已经不存在，请刷新。", "DimensionInfo_0", "tmc-fpm-formplugin", new Object[0]));
        }
        this.number = dimension.getString("number");
        this.name = dimension.getString("name");
        this.membermodel = dimension.getString("number");
        this.memberFrom = dimension.getString("memberfrom");
        this.relBaseData = dimension.getString("relbasedata");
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

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public boolean isSysDimension() {
        return isSysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        isSysDimension = sysDimension;
    }

    public String getRelBaseData() {
        return relBaseData;
    }

    public void setRelBaseData(String relBaseData) {
        this.relBaseData = relBaseData;
    }

    public String getMemberFrom() {
        return memberFrom;
    }

    public void setMemberFrom(String memberFrom) {
        this.memberFrom = memberFrom;
    }

    private DynamicObject queryDimension(){
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "=", Long.valueOf(this.id)));
        String field = "id,number,name,relbasedata,memberfrom";
        // queryOne gives back a single row or null, and the constructor turns null into the
        // exception. The filter list only ever holds the id condition.
        return QueryServiceHelper.queryOne("fpm_dimension", field, qFilters.toArray(new QFilter[]{}));
    }
}
