package com.welvavia.feedly.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bridge method with the thread it runs on and a delay before it runs.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Execution {
    /**
     * Unannotated values run on the "main" thread with a delay of 0.
     */
    String thread() default("main");
    int delay() default(0);
}
