// Stand-in for Forge's IKeyConflictContext (not the real interface): where a key binding is live.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
}
