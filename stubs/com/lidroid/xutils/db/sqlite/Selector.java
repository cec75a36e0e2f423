// Stand-in for xUtils' Selector, written for this app: which entity table to read, with an optional WHERE, LIMIT and OFFSET.
package com.lidroid.xutils.db.sqlite;

/**
 * A query on the table of one entity class, read by {@link com.lidroid.xutils.DbUtils}. Rows come
 * back in the table's storage order, so limit/offset paging is stable.
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private int limit = -1;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    /**
     * Only from, where, limit and offset exist here, whereas xUtils' Selector also offers orderBy
     * and builds the SQL text itself.
     */
    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** Null when the query has no WHERE. */
    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    /** Negative when there is no limit. */
    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
