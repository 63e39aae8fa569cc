// Stand-in for Minecraft's DimensionType (not the real record): has sky light, has ceiling,
// ultra warm.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_, boolean f_63856_, boolean f_63857_) {
}
