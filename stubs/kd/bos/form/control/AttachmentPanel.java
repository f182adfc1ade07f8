// Stand-in for the host platform: an attachment panel; a person's upload or removal of files
// reaches its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** The host's part: a person uploads a file, which the host keeps at this url. */
    public void personUploads(String url) {
        Map<String, Object> file = Collections.singletonMap("url", url);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(new UploadEvent(this, new Object[] {file}));
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        uploadListeners.clear();
    }
}
