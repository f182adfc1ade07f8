// Stand-in for the host platform: the grid of an entry inside the rows of another entry (a sub-entry).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
