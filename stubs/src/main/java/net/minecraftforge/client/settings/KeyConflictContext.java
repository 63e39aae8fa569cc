// Stand-in for Forge's KeyConflictContext (not the real enum).
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
  IN_GAME
}
