// Stand-in for the host platform: a time-of-day field editor (seconds since midnight).
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
