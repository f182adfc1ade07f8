// Stand-in for the host platform: the view services a plug-in asks for with getService.
package kd.bos.host;

public final class Services {
    private Services() {
    }

    public static <T> T get(Class<T> type, FormView view) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return type.cast(new kd.bos.form.plugin.FormViewPluginProxy(view.plugins()));
        }
        return null;
    }
}
