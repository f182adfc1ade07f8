/*
 * Runs a modal progress dialog that polls a percentage stored under task_percent in the parent
 * view's page cache. The bar is started after binding only when a parent exists. Each progress
 * tick copies the percentage to the bar and closes the dialog at 100 or more, or at -1. Closing is
 * refused while inprocess reports a value from 0 to 99, so the dialog closes itself only when the
 * task finishes or reports -1.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.StringUtils;

public class FpmProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBAR = "progressbarap";
    /**
     * Public so that code which writes the task progress can use the same cache key.
     */
    public static final String TASK_PERCENT = "task_percent";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        ProgressBar bar = this.getControl(PROGRESSBAR);
        // Without this registration onProgress would never be called.
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        IFormView parentView = this.getView().getParentView();
        // The bar starts only when a parent view exists, because the percentage is read from that
        // parent's cache.
        if (parentView != null) {
            ProgressBar bar = this.getControl(PROGRESSBAR);
            bar.start();
        }
    }

    public void onProgress(ProgressEvent event) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String percent = parentView.getPageCache().get(TASK_PERCENT);
            if(StringUtils.isNotBlank(percent)){
                // Integer.valueOf throws on a non-numeric value, so the stored percentage must be
                // an integer string.
                Integer percentInt = Integer.valueOf(percent);
                event.setProgress(percentInt);
                // For example, "100" or "-1" closes the dialog and "42" keeps it open; at those
                // closing values inprocess is false, so beforeClosed lets the close go through.
                if(percentInt >= 100 || percentInt == -1){
                    // 关闭进度条
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && inprocess(parentView.getPageCache())) {
            // 任务进行中，不允许关闭对话框
            e.setCancel(true);
        }
    }

    public static boolean inprocess(IPageCache pageCache){
        String percent = pageCache.get(TASK_PERCENT);
        if(StringUtils.isNotBlank(percent)){
            Integer percentInt = Integer.valueOf(percent);
            // True only for 0 to 99; a blank value, a negative value such as -1, or 100 and above
            // returns false.
            if(percentInt < 100 && percentInt >= 0){
                return true;
            }
        }
        return false;
    }
}
