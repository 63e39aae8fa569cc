// Stand-in for Minecraft's ResourceLocation (not the real class): a namespaced id "ns:path".
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
  private final String namespace;
  private final String path;

  public ResourceLocation(String namespace, String path) {
    if (namespace == null || path == null) throw new NullPointerException("null in resource location");
    this.namespace = namespace.isEmpty() ? "minecraft" : namespace;
    this.path = path;
  }

  /** Stand-in extra (the real one-string ctor): "ns:path", or "path" in the minecraft namespace. */
  public ResourceLocation(String id) {
    this(id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "minecraft",
        id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id);
  }

  /** getPath */
  public String m_135815_() {
    return path;
  }

  /** getNamespace */
  public String m_135827_() {
    return namespace;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
  }

  @Override
  public int hashCode() {
    return 31 * namespace.hashCode() + path.hashCode();
  }

  @Override
  public String toString() {
    return namespace + ":" + path;
  }

  @Override
  public int compareTo(ResourceLocation o) {
    int c = path.compareTo(o.path);
    return c != 0 ? c : namespace.compareTo(o.namespace);
  }
}
