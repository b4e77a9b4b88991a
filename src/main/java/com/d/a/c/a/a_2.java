package com.d.a.c.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so the flag can be read by reflection; a() is false unless set.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
    boolean a() default false;
}
