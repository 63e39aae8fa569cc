// Stand-in host glue: the event bus behind Host.MOD_BUS and Host.FORGE_BUS. Listeners are called in
// registration order for every posted event whose class is their event type or a subclass of it.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
  /**
   * A listener; {@code type} is null for a lambda or method reference, whose event type reflection
   * cannot see: it is then called with every event, and a ClassCastException from its own cast means
   * "not my type" (remembered per event class in {@code refused}).
   */
  private record Listener(Class<?> type, Consumer<Object> call, Class<?> owner, Set<Class<?>> refused) {}

  private final List<Listener> listeners = new ArrayList<>();

  public EventBus() {}

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Event> void addListener(Consumer<T> listener) {
    Consumer<Object> call = (Consumer<Object>) (Consumer<?>) listener;
    listeners.add(new Listener(typeOf(listener.getClass()), call, listener.getClass(), new HashSet<>()));
  }

  /** Registers the static @SubscribeEvent methods of {@code c}, each for its parameter's type. */
  public void register(Class<?> c) {
    Method[] methods = c.getDeclaredMethods();
    Arrays.sort(methods, Comparator.comparing(Method::getName));
    for (Method m : methods) {
      if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
      if (!Modifier.isStatic(m.getModifiers()))
        throw new IllegalArgumentException("@SubscribeEvent method " + m + " must be static to register its class");
      if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
        throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
      m.setAccessible(true);
      listeners.add(new Listener(m.getParameterTypes()[0], e -> call(m, e), c, new HashSet<>()));
    }
  }

  /** Calls every listener of the event's type, in registration order. */
  public void post(Event e) {
    dispatch(e);
  }

  /** post for any object (events of other owners that might not extend Event). */
  public void dispatch(Object e) {
    Class<?> cls = e.getClass();
    for (Listener l : List.copyOf(listeners)) {
      if (l.type != null) {
        if (l.type.isAssignableFrom(cls)) l.call.accept(e);
        continue;
      }
      if (l.refused.contains(cls)) continue;
      try {
        invoke(l.call, e);
      } catch (ClassCastException ex) {
        if (!castByListener(ex, l)) throw ex;
        l.refused.add(cls);
      }
    }
  }

  private static void invoke(Consumer<Object> call, Object e) {
    call.accept(e);
  }

  /**
   * Whether the exception came from the listener's own cast of its argument: its top frame is the
   * lambda class itself (shown only with -XX:+ShowHiddenFrames) or, as the lambda's frame is hidden,
   * invoke() above.
   */
  private static boolean castByListener(ClassCastException ex, Listener l) {
    StackTraceElement[] trace = ex.getStackTrace();
    if (trace.length == 0) return true;
    String top = trace[0].getClassName();
    String name = l.owner.getName();
    int cut = name.indexOf("$$Lambda");
    if (cut >= 0 && top.startsWith(name.substring(0, cut) + "$$Lambda")) return true;
    if (top.equals(name)) return true;
    return top.equals(EventBus.class.getName()) && trace[0].getMethodName().equals("invoke");
  }

  /** The T of a Consumer<T> class that names it (null for lambdas, whose classes keep no generics). */
  private static Class<?> typeOf(Class<?> c) {
    if (c.isHidden() || c.isSynthetic()) return null;
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      for (Type t : k.getGenericInterfaces()) {
        if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
            && p.getActualTypeArguments()[0] instanceof Class<?> arg) return arg;
      }
    }
    return null;
  }

  private static void call(Method m, Object e) {
    try {
      m.invoke(null, e);
    } catch (InvocationTargetException ex) {
      Throwable cause = ex.getCause();
      if (cause instanceof RuntimeException r) throw r;
      if (cause instanceof Error err) throw err;
      throw new RuntimeException(cause);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }
}
