// Stand-in for Plasmo Voice's Addon (not the real API): an addon's id, name and side.
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import su.plo.voice.api.addon.AddonLoaderScope;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {
  String id();

  String name() default "";

  String version() default "";

  String[] authors() default {};

  AddonLoaderScope scope();
}
