// Stand-in for the host platform: the base of a task the scheduler runs. A task feeds data back
// with feedbackCustomdata; the scheduler hands it to the form that dispatched the job.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    /**
     * Ignores percent and description; the platform displays both.
     */
    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
