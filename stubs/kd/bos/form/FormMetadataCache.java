// Stand-in for the host platform: form configurations from the metadata files.
package kd.bos.form;

import kd.bos.host.Metadata;

public class FormMetadataCache {

    /** The list configuration of an entity: its picker list form is the metadata's "f7List", else the host's. */
    public static FormConfig getListFormConfig(String entityId) {
        String f7 = Metadata.raw(entityId).getString("f7List");
        return new FormConfig(f7 == null ? "bos_listf7" : f7);
    }
}
