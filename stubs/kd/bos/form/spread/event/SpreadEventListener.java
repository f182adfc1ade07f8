// Stand-in for the host platform: a listener of the spreadsheet control's events.
package kd.bos.form.spread.event;

public interface SpreadEventListener {
    void spreadEvent(SpreadEvent event);
}
