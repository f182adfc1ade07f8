// Stand-in for the host platform: the editor of a bill-status field, a combo editor.
package kd.bos.form.field;

public class BillStatusEdit extends ComboEdit {
}
