// Stand-in for Minecraft's User (not the real class): the signed-in account, only its name.
package net.minecraft.client;

public class User {
  private final String name;

  /** Stand-in ctor. */
  public User(String name) {
    this.name = name;
  }

  /** getName */
  public String m_92546_() {
    return name;
  }
}
