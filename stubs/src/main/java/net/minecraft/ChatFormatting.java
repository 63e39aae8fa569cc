// Stand-in for Minecraft's ChatFormatting (not the real class): only the codes the mod uses.
package net.minecraft;

public enum ChatFormatting {
  GRAY,
  BOLD
}
