// Stand-in for the host platform: the database behind DB.queryDataSet. The store's rows are laid out
// as the tables their metadata names ("table"; an entry's "entryTables"; a column "f" + field name,
// or as "columns" maps it; "<table>_l" holds the names per locale) in an in-memory H2 database,
// and the SQL runs there unchanged.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class SqlTables {
    private SqlTables() {
    }

    public static DataSet query(String sql) {
        // A single trailing semicolon is dropped before the text goes to H2.
        String text = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length() - 1) : sql.trim();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String entity : Store.entities()) {
                JSONObject raw = Metadata.raw(entity);
                String table = raw.getString("table");
                List<String> tables = new ArrayList<>(Metadata.map(raw, "entryTables").values());
                tables.add(table);
                // Tables are loaded only when their main or entry table name appears somewhere in
                // the SQL text, compared without regard to case.
                if (table != null && tables.stream().anyMatch(name -> text.toLowerCase().contains(name.toLowerCase()))) {
                    load(connection, entity, table, raw);
                }
            }
            List<Row> rows = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(text)) {
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columns; i++) {
                        row.put(result.getMetaData().getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + text, e);
        }
    }

    /** Runs the query on the tables it names and hands the result set to the handler. */
    public static <T> T query(String sql, kd.bos.db.ResultSetHandler<T> handler) {
        String text = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length() - 1) : sql.trim();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String entity : Store.entities()) {
                JSONObject raw = Metadata.raw(entity);
                String table = raw.getString("table");
                // In this variant only the main table name is checked, so SQL that names only an
                // entry table gets no tables loaded.
                if (table != null && text.toLowerCase().contains(table.toLowerCase())) {
                    load(connection, entity, table, raw);
                }
            }
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(text)) {
                return handler.handle(result);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + text, e);
        }
    }

    /**
     * Runs the update once per parameter row on the tables the SQL names, then writes the changed
     * plain values back into the store's rows (by fid, or fentryid for entry rows).
     */
    public static int[] update(String sql, List<Object[]> params) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            List<String> loaded = new ArrayList<>();
            for (String entity : Store.entities()) {
                JSONObject raw = Metadata.raw(entity);
                String table = raw.getString("table");
                List<String> tables = new ArrayList<>(Metadata.map(raw, "entryTables").values());
                tables.add(table);
                if (table != null && tables.stream().anyMatch(name -> sql.toLowerCase().contains(name.toLowerCase()))) {
                    load(connection, entity, table, raw);
                    loaded.add(entity);
                }
            }
            int[] counts = new int[params.size()];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    for (int j = 0; j < params.get(i).length; j++) {
                        statement.setObject(j + 1, params.get(i)[j]);
                    }
                    counts[i] = statement.executeUpdate();
                }
            }
            // H2 changes reach the store only through this write-back; the in-memory database is
            // discarded when the connection closes.
            for (String entity : loaded) {
                writeBack(connection, entity);
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void writeBack(Connection connection, String entity) throws SQLException {
        JSONObject raw = Metadata.raw(entity);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> columns = Metadata.map(raw, "columns");
        List<Map<String, Object>> rows = Store.rawRows(entity);
        writeBack(connection, raw.getString("table"), "fid", type, columns, rows);
        for (Map.Entry<String, String> entry : Metadata.map(raw, "entryTables").entrySet()) {
            List<Map<String, Object>> entryRows = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Object children = row.get(entry.getKey());
                if (children instanceof List) {
                    entryRows.addAll((List<Map<String, Object>>) children);
                }
            }
            EntryProp property = (EntryProp) type.getProperty(entry.getKey());
            writeBack(connection, entry.getValue(), "fentryid", property.getItemType(), columns, entryRows);
        }
    }

    private static void writeBack(Connection connection, String table, String key, DynamicObjectType type,
                                  Map<String, String> columns, List<Map<String, Object>> rows) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("select * from " + table)) {
            while (result.next()) {
                Object id = result.getObject(key);
                for (Map<String, Object> row : rows) {
                    if (!Values.same(row.get("id"), id)) {
                        continue;
                    }
                    for (IDataEntityProperty property : type.getProperties()) {
                        Class<?> kind = property.getPropertyType();
                        // Only plain String, BigDecimal and Long fields other than id are copied
                        // back, so SQL changes to dates, references or other field types do not
                        // reach the stored rows.
                        if ("id".equals(property.getName()) || !(kind == String.class || kind == BigDecimal.class || kind == Long.class)
                                || property instanceof BasedataProp) {
                            continue;
                        }
                        Object value = result.getObject(columns.getOrDefault(property.getName(), "f" + property.getName()));
                        if (!Values.same(value, row.get(property.getName())) && !(value == null && row.get(property.getName()) == null)) {
                            row.put(property.getName(), value);
                        }
                    }
                }
            }
        }
    }

    private static void load(Connection connection, String entity, String table, JSONObject raw) throws SQLException {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> columns = Metadata.map(raw, "columns");
        Map<String, String> entryTables = Metadata.map(raw, "entryTables");
        List<DynamicObject> rows = Store.all(entity);
        insert(connection, table, type, columns, rows, null);
        // The locale table holds a single zh_CN row per record, filled from the record's name
        // field.
        execute(connection, "create table " + table + "_l (fid bigint, flocaleid varchar, fname varchar)");
        for (DynamicObject row : rows) {
            Object name = row.values().get("name");
            insertRow(connection, table + "_l", new Object[]{Values.toLong(row.getPkValue()), "zh_CN", name == null ? null : name.toString()}, "fid,flocaleid,fname");
        }
        for (Map.Entry<String, String> entry : entryTables.entrySet()) {
            EntryProp property = (EntryProp) type.getProperty(entry.getKey());
            List<DynamicObject> entryRows = new ArrayList<>();
            List<Object> parents = new ArrayList<>();
            for (DynamicObject row : rows) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry.getKey())) {
                    entryRows.add(entryRow);
                    parents.add(row.getPkValue());
                }
            }
            insert(connection, entry.getValue(), property.getItemType(), columns, entryRows, parents);
        }
    }

    /** One table of rows; entry rows (parents given) have fentryid and the bill's fid. */
    private static void insert(Connection connection, String table, DynamicObjectType type, Map<String, String> columns,
                               List<DynamicObject> rows, List<Object> parents) throws SQLException {
        List<String> names = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
        ddl.append(parents == null ? "fid bigint" : "fid bigint, fentryid bigint");
        names.add(parents == null ? "fid" : "fid,fentryid");
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            String column = columns.getOrDefault(name, "f" + name);
            ddl.append(", ").append(column).append(' ').append(sqlType(property));
            names.add(column);
            fields.add(name);
        }
        execute(connection, ddl.append(')').toString());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<Object> values = new ArrayList<>();
            if (parents != null) {
                values.add(Values.toLong(parents.get(i)));
            }
            values.add(Values.toLong(row.getPkValue()));
            for (String field : fields) {
                Object value = row.get(field);
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime())
                        : value instanceof DynamicObjectCollection ? null : Values.canonical(value));
            }
            insertRow(connection, table, values.toArray(), String.join(",", names));
        }
    }

    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            IDataEntityProperty id = ((BasedataProp) property).getComplexType().getProperty("id");
            return id != null && id.getPropertyType() == String.class ? "varchar" : "bigint";
        }
        Class<?> type = property.getPropertyType();
        // Integer fields become bigint, decimals become decimal(23,10), dates become timestamp,
        // and every other type is stored as varchar.
        return type == Long.class || type == Integer.class ? "bigint" : type == BigDecimal.class ? "decimal(23,10)"
                : type == java.util.Date.class ? "timestamp" : "varchar";
    }

    private static void insertRow(Connection connection, String table, Object[] values, String names) throws SQLException {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement statement = connection.prepareStatement("insert into " + table + " (" + names + ") values (" + marks + ")")) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
