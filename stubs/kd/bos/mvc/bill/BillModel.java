// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;

public abstract class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
}
