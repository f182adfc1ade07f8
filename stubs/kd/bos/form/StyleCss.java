// Stand-in for the host platform: the size of a form opened in a window.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }


    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }
}
