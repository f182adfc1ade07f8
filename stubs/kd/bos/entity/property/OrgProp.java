// Stand-in for the host platform: a field that points at an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
