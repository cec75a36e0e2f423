// Stand-in for xUtils' @Id, written for this app: marks the primary-key field of an entity stored by DbUtils.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field used as the table's primary key. Without it DbUtils takes a field named "id" or
 * "_id". An int or long key auto-increments unless the field also carries {@link NoAutoIncrement}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
