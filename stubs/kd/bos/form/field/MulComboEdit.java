// Stand-in for the host platform: the editor of a multi-select combo field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
