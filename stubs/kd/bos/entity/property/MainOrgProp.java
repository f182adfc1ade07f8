// Stand-in for the host platform: the main organisation field of a bill, with the organisation function it serves.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    private final String orgFunc;

    public MainOrgProp(String name, String orgFunc) {
        super(name, "bos_org");
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
