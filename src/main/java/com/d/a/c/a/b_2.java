package com.d.a.c.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation with no members, kept at runtime so reflection can find it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface b_2 {
}
