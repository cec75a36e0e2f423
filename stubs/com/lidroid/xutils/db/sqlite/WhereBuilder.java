// Stand-in for xUtils' WhereBuilder, written for this app: a WHERE clause of "column op ?" terms with bound values.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds a WHERE clause such as {@code "item_id" = ? AND "download_state" = ?}. Values never
 * enter the SQL text: each one becomes a bind argument, passed as a string, and SQLite's column
 * affinity makes an int match a TEXT column and a String match an INTEGER column.
 */
public class WhereBuilder {

    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Unlike xUtils' WhereBuilder, which also accepts IN, NOT IN, BETWEEN and NOT BETWEEN with a
     * collection or pair of values, this set rejects them, so such a condition throws
     * IllegalArgumentException.
     */
    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">=", "LIKE"));

    private final StringBuilder clause = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder builder = new WhereBuilder();
        builder.append(null, columnName, op, value);
        return builder;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append("AND", columnName, op, value);
        return this;
    }

    /** The clause without the WHERE keyword, with one "?" per value. */
    public String getWhereClause() {
        return clause.toString();
    }

    /** The bound values, in the order of the "?" in {@link #getWhereClause()}. */
    public String[] getWhereArgs() {
        return args.toArray(new String[args.size()]);
    }

    private void append(String joiner, String columnName, String op, Object value) {
        if (columnName == null || !COLUMN_NAME.matcher(columnName).matches()) {
            throw new IllegalArgumentException("bad column name: " + columnName);
        }
        String operator = op == null ? "" : op.trim().toUpperCase(Locale.US);
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        if (joiner != null) {
            clause.append(' ').append(joiner).append(' ');
        }
        clause.append('"').append(columnName).append('"');
        if (value == null) {
            // "= null" never matches in SQL; the caller means IS NULL.
            if (operator.equals("=") || operator.equals("==")) {
                clause.append(" IS NULL");
            } else if (operator.equals("!=") || operator.equals("<>")) {
                clause.append(" IS NOT NULL");
            } else {
                throw new IllegalArgumentException("null value with operator " + op);
            }
            return;
        }
        clause.append(' ').append(operator).append(" ?");
        if (value instanceof Boolean) {
            args.add(((Boolean) value) ? "1" : "0");
        } else {
            args.add(String.valueOf(value));
        }
    }
}
