/*
 * Builds one INSERT from column values and runs it with every value as a parameter. With a
 * changelog session set, the change is also recorded in the changelog table.
 */
package util.sql;

import changelog.ChangelogSession;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import common.db.Conn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class SqlUpdate {
    private final String table;
    private final Conn conn;
    private final Map<String, Object> values = Maps.newLinkedHashMap();
    private ChangelogSession session;

    public SqlUpdate(String table, Conn conn) {
        this.table = table;
        this.conn = conn;
    }

    public void setChangelogSession(ChangelogSession session) {
        this.session = session;
    }

    /**
     * A java.util.Date is stored as an SQL DATE, null as NULL.
     */
    public void set(String column, Object value) {
        values.put(column, value instanceof Date ? new java.sql.Date(((Date) value).getTime()) : value);
    }

    public void insert() throws SQLException {
        String sql = "INSERT INTO " + table + " (" + Joiner.on(", ").join(values.keySet()) + ") VALUES ("
                + Joiner.on(", ").join(Collections.nCopies(values.size(), "?")) + ")";
        execute(sql, values.values().toArray());
        if (session != null) {
            execute("INSERT INTO changelog (user_name, table_name, action, changed_at) VALUES (?, ?, ?, ?)",
                    session.user, table, "INSERT", new Timestamp(System.currentTimeMillis()));
        }
    }

    private void execute(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; ++i) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
