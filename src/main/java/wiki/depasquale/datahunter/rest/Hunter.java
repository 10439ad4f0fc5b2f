/*
 * Type-level annotation with one required class reference; runtime retention lets reflection read
 * it while running.
 */
package wiki.depasquale.datahunter.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Hunter {
    Class<?> value();
}
