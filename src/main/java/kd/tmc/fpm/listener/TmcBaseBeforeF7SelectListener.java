/*
 * Base F7 listener that appends a subclass's custom filter to the selection list's filters.
 * Subclasses build that filter with QFilterResultBuilder, which joins conditions with and. A
 * cancelled event, a null result or a result without a filter leaves the list unfiltered.
 */
package kd.tmc.fpm.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 前置过滤的基类：子类给出自定义过滤，基类把它加到选择列表上；返回 null 或取消事件则不加过滤
 */
public abstract class TmcBaseBeforeF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The subclass runs before the cancel check, so it can cancel the event inside
        // getCustomQFilter to stop any filter from being added.
        QFilterResult result = getCustomQFilter(beforeF7SelectEvent);
        if (beforeF7SelectEvent.isCancel() || result == null || result.getQFilter() == null) {
            return;
        }
        // Assumes the F7 opens as a list, whose show parameter carries the list filters.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(result.getQFilter());
    }

    protected abstract QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent);

    /**
     * 当前用户有权的组织：组织 F7 只列出这些组织
     */
    protected QFilter getAuthOrgFilter() {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        // Limits ids to the organisations the permission service grants the current user.
        return new QFilter("id", "in", kd.bos.servicehelper.permission.PermissionServiceHelper.getUserOrgs(userId));
    }

    protected QFilterResultBuilder qFilterResultBuilder() {
        return new QFilterResultBuilder();
    }

    /**
     * 自定义过滤结果
     */
    public static class QFilterResult {
        private final QFilter qFilter;

        QFilterResult(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public QFilter getQFilter() {
            return qFilter;
        }
    }

    /**
     * 自定义过滤结果的构建器；多次给出的条件以 and 连接
     */
    public static class QFilterResultBuilder {
        private QFilter qFilter;

        public QFilterResultBuilder qFilter(QFilter filter) {
            if (filter != null) {
                // A null condition is ignored, so optional conditions can be passed without
                // checking them first.
                this.qFilter = this.qFilter == null ? filter : this.qFilter.and(filter);
            }
            return this;
        }

        public QFilterResultBuilder and(String property, String cp, Object value) {
            QFilter filter = new QFilter(property, cp, value);
            this.qFilter = this.qFilter == null ? filter : this.qFilter.and(filter);
            return this;
        }

        /**
         * A builder that was given no conditions yields a result whose filter is null, and
         * beforeF7Select then adds nothing.
         */
        public QFilterResult build() {
            return new QFilterResult(qFilter);
        }
    }
}
