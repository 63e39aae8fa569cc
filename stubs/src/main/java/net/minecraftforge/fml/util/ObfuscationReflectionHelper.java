// Stand-in for Forge's ObfuscationReflectionHelper (not the real class): plain reflection by field name.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
  private ObfuscationReflectionHelper() {}

  @SuppressWarnings("unchecked")
  public static <T, E> T getPrivateValue(Class<? super E> cls, E instance, String field) {
    try {
      Field f = cls.getDeclaredField(field);
      f.setAccessible(true);
      return (T) f.get(instance);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Unable to read field " + field + " of " + cls.getName(), e);
    }
  }
}
