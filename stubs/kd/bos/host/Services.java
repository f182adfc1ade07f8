// Stand-in for the host platform: the view services a plug-in asks for with getService.
package kd.bos.host;

public final class Services {
    private Services() {
    }

    public static <T> T get(Class<T> type, FormView view) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return type.cast(new kd.bos.form.plugin.FormViewPluginProxy(view.plugins()));
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            // a control method called on the client: the spreadsheet keeps the look-up choices it is sent
            kd.bos.form.IClientViewProxy proxy = (key, method, args) -> {
                Object control = view.getControl(key);
                if (control instanceof kd.bos.form.spread.Spread && "setLookupData".equals(method)) {
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> data = (java.util.Map<String, Object>) args[0];
                    ((kd.bos.form.spread.Spread) control).setLookupData(data);
                } else {
                    view.note("control " + key + " " + method);
                }
            };
            return type.cast(proxy);
        }
        return null;
    }
}
