// Stand-in for the host platform: the multi-dimensional data service that a system's dimensions and
// members are synchronised to. The service is not deployed on this machine, so it answers as the
// host does when it cannot reach it: not available, with that message, and it takes no data.
package kd.bos.servicehelper.mdd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class MultiDimDataServiceHelper {
    private static final String NOT_DEPLOYED = "多维数据服务未部署，无法连接。";

    public static boolean isAvailable() {
        return false;
    }

    public static String getStatusMessage() {
        return NOT_DEPLOYED;
    }

    public static void syncMembers(String dimensionNumber, DynamicObject[] members) {
        throw new KDBizException(NOT_DEPLOYED);
    }
}
