// Stand-in for xUtils' @NoAutoIncrement, written for this app: the key field's value is set by the app, not by SQLite.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the key field: the value comes from the object (a server id), so saveOrUpdate replaces the
 * row with that key instead of letting SQLite number new rows.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoAutoIncrement {
}
