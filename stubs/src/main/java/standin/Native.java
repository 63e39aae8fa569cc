// Stand-in host glue: opens the GL context (a hidden GLFW window) and the OpenAL context that the
// game holds before the mod's own LWJGL calls run. Without a display or an audio library the
// stand-in game runs on, and the mod's code meets the missing context as it would on a broken
// driver. Not part of the mod, kept out of its jar.
package standin;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

public final class Native {
  private static long window, device, context;

  private Native() {}

  public static synchronized void open() {
    if (window == 0 && System.getenv("DISPLAY") != null) {
      try {
        if (GLFW.glfwInit()) {
          GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
          window = GLFW.glfwCreateWindow(854, 480, "stand-in", MemoryUtil.NULL, MemoryUtil.NULL);
          if (window != 0) {
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
          }
        }
      } catch (Throwable t) {
        System.err.println("stand-in: no GL context: " + t);
      }
    }
    if (device == 0) {
      try {
        device = ALC10.alcOpenDevice((CharSequence) null);
        if (device != 0) {
          context = ALC10.alcCreateContext(device, (int[]) null);
          ALC10.alcMakeContextCurrent(context);
          AL.createCapabilities(ALC.createCapabilities(device));
        }
      } catch (Throwable t) {
        System.err.println("stand-in: no OpenAL context: " + t);
      }
    }
  }

  public static boolean gl() {
    return window != 0;
  }

  public static boolean al() {
    return context != 0;
  }

  public static synchronized void close() {
    if (context != 0) {
      ALC10.alcMakeContextCurrent(0);
      ALC10.alcDestroyContext(context);
      ALC10.alcCloseDevice(device);
      context = device = 0;
    }
    if (window != 0) {
      GLFW.glfwDestroyWindow(window);
      GLFW.glfwTerminate();
      window = 0;
    }
  }
}
