// Stand-in for the host platform: form configurations; an entity has a list when its metadata ships.
package kd.bos.form;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String formId) {
        return formId == null || !Metadata.exists(formId) ? null : new FormConfig("bos_listf7");
    }

    /** The configuration of a form whose metadata ships; null for an unknown form. */
    public static FormConfig getFormConfig(String formId) {
        return formId == null || !Metadata.exists(formId) ? null : new FormConfig(formId);
    }
}
