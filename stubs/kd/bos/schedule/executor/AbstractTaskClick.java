// Stand-in for the host platform: the handler the scheduler's progress form calls when a person
// sends the running job to the background. The stand-in's scheduler finishes every job at once,
// so no job reaches the background and the handler is only kept by name.
package kd.bos.schedule.executor;

import kd.bos.schedule.form.JobFormInfo;

public abstract class AbstractTaskClick {
    public abstract void click(JobFormInfo jobFormInfo);
}
