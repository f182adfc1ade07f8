// Stand-in for the host platform: a label whose text the runner prints.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (view instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) view).note("label " + key + ": " + text);
        }
    }
}
