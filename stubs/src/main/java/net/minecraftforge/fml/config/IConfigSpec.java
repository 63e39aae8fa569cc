// Stand-in for Forge's IConfigSpec (not the real interface).
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {}
