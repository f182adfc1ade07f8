package kd.tmc.fpm.business.spread.generator;

/**
 * 调整表单元格样式标记与辅助样式的互转：标记为以分号分隔的项，"L" 表示锁定，"#" 开头的项为底色，
 * 如 "L;#DFE6FA" 为锁定且底色为调整项的蓝色。
 */
public class AuxiliaryCellStyleConvert {

    /** The style of the mark; an empty mark is an unlocked cell with no colour. */
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String mark) {
        AuxiliaryCellStyleInfo info = new AuxiliaryCellStyleInfo();
        if (mark == null) {
            return info;
        }
        // Items are trimmed, unknown items are ignored, and the last "#" item wins: " L ;#FFF" is
        // locked with "#FFF".
        for (String item : mark.split(";")) {
            if ("L".equals(item.trim())) {
                info.setLocked(true);
            } else if (item.trim().startsWith("#")) {
                info.setBackColor(item.trim());
            }
        }
        return info;
    }

    /** The mark of a cell: locked or not, and its background colour (null for none). */
    public String toMark(boolean locked, String backColor) {
        String lock = locked ? "L" : "";
        // toMark(false, "#FFF") gives ";#FFF", which parses back as unlocked with that colour,
        // because the empty item is ignored.
        return backColor == null ? lock : lock + ";" + backColor;
    }
}
