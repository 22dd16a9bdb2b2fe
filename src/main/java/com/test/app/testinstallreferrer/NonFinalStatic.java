/*
 * Source-only marker annotation for fields; it is discarded at compilation and has no runtime
 * effect.
 */
package com.test.app.testinstallreferrer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface NonFinalStatic {
}
