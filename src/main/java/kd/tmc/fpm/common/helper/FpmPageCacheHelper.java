package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 表单页面缓存中对象的存取：对象以 JSON 文本保存
 */
public class FpmPageCacheHelper {

    /**
     * The cache holds only the serialized text, so an object read back is rebuilt from it; changes
     * to it need storing again.
     */
    public static void setCacheData(IFormView view, String key, Object value) {
        view.getPageCache().put(key, FpmSerializeUtil.serialize(value));
    }

    /** The object kept under the key, or null. */
    public static <T> T getCacheData(IFormView view, String key, Class<T> type) {
        // A missing key gives null, not an exception.
        String text = view.getPageCache().get(key);
        return text == null ? null : FpmSerializeUtil.deserialize(text, type);
    }

    /** The list kept under the key, or null. */
    public static <T> List<T> getCacheDatas(IFormView view, String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        // The element type must match the type used when the list was stored.
        return text == null ? null : FpmSerializeUtil.deserializeList(text, type);
    }

    public static void removeCache(IFormView view, String key) {
        view.getPageCache().remove(key);
    }
}
