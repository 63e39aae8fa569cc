// Stand-in for Forge's IModInfo (not the real interface).
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
  ArtifactVersion getVersion();
}
