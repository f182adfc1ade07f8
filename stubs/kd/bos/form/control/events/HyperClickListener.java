// Stand-in for the host platform: listens for clicks on hyperlink cells of an entry grid.
package kd.bos.form.control.events;

public interface HyperClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
