/*
 * Holds the id, number and name of one body system, loading number and name from
 * "fpm_bodysysmanage" when constructed. The cube number is filled from the same number field, and
 * the report type is set only through its setter.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系实体类
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = -6792332717158697258L;

    /**
     * 模型ID
     */
    private String id;

    /**
     * 模型number
     */
    private String number;

    /**
     * 模型名称
     */
    private String name;
    /**
     * 立方编码
     */
    private String cubeNumber;

    /**
     * 报表种类
     */
    private String reporttype;

    public ModelInfo(String id) {
        this.id = id;
        // The constructor queries at once, so the id must be a numeric string; Long.valueOf throws
        // otherwise.
        DynamicObject object = queryModel();
        this.number = object.getString("number");
        this.name = object.getString("name");
        // Cube number and model number are both read from "number", so the two start out equal.
        this.cubeNumber = object.getString("number");
    }

    /**
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id 要设置的 id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @param number 要设置的 number
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name 要设置的 name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return cubeNumber
     */
    public String getCubeNumber() {
        return cubeNumber;
    }

    /**
     * @param cubeNumber 要设置的 cubeNumber
     */
    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    /**
     * @return reporttype
     */
    public String getReporttype() {
        return reporttype;
    }

    /**
     * @param reporttype 要设置的 reporttype
     */
    public void setReporttype(String reporttype) {
        this.reporttype = reporttype;
    }

    private DynamicObject queryModel() {
        String field = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
        // Only id, number and name are selected, and queryOne returns the single row matching the
        // id.
        return QueryServiceHelper.queryOne("fpm_bodysysmanage", field, new QFilter[]{qFilter});
    }

}
