// Stand-in for the host platform: a toolbar; its item clicks go to the form's plug-ins.
package kd.bos.form.control;

public class Toolbar extends Control {
}
