// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private String name;

    public TextProp() {
        super(null, String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
