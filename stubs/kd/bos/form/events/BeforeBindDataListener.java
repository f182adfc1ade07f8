// Stand-in for the host platform: listens for a list control binding its rows.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
