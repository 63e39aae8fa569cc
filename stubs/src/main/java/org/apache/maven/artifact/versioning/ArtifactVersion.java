// Stand-in for Maven's ArtifactVersion (not the real interface): only toString is used.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {}
