// Stand-in for the host platform: the row type of a bill's link (source-bill) entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
