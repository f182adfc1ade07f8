// Stand-in for the host platform: the size a form is shown with.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String height;
    private String width;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
