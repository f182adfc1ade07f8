// Stand-in for the host platform: the editor of a multi-basedata field; its picker runs the same listeners.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
