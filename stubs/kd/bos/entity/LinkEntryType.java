// Stand-in for the host platform: the link entry of a bill (the rows that record its source bills).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
