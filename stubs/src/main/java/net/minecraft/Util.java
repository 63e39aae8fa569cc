// Stand-in for Minecraft's Util (not the real class): the clock, the platform and a background executor.
package net.minecraft;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class Util {
  // Everything in the stand-in runs on one thread, so "background" work runs inline at submit time.
  private static final ExecutorService BACKGROUND = new AbstractExecutorService() {
    private volatile boolean shut;

    @Override
    public void execute(Runnable r) {
      r.run();
    }

    @Override
    public void shutdown() {
      shut = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
      shut = true;
      return List.of();
    }

    @Override
    public boolean isShutdown() {
      return shut;
    }

    @Override
    public boolean isTerminated() {
      return shut;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
      return true;
    }
  };

  /** getMillis: a monotonic millisecond clock; in the stand-in game it runs with the ticks. */
  public static long m_137550_() {
    return standin.Host.millis;
  }

  /** getPlatform */
  public static Util.OS m_137581_() {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.contains("win")) return OS.WINDOWS;
    if (name.contains("mac")) return OS.OSX;
    if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
    return OS.UNKNOWN;
  }

  /** backgroundExecutor */
  public static ExecutorService m_183991_() {
    return BACKGROUND;
  }

  public enum OS {
    LINUX,
    WINDOWS,
    OSX,
    UNKNOWN;

    /** openUri: no browser in the stand-in. */
    public void m_137646_(String uri) {
    }
  }
}
