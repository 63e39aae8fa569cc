// Stand-in for Minecraft's NarratableEntry (not the real class): marker of things narration reads.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
