// Stand-in for the host platform: told before a filter grid's or filter panel's picker (F7) opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
