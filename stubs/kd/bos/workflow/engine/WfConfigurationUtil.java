// Stand-in for the host platform: whether a workflow engine is configured. The stand-in has none.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {
    public static boolean canRunWorkflow() {
        return Boolean.getBoolean("host.workflow");
    }
}
