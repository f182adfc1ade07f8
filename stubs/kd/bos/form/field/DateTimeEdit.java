// Stand-in for the host platform: the editor of a date-and-time field.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
