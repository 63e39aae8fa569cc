// Stand-in for Minecraft's ResourceManager (not the real class): access to resource files.
// Extra: classpath(root) - a manager over "<root>/<namespace>/<path>" on the class path (root is
// "assets" for client resources); its namespaces are minecraft, isaacphone and the loaded mods' ids.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import standin.Loader;

public interface ResourceManager {
  /** getNamespaces */
  Set<String> m_7187_();

  /** open: the top copy of a resource. */
  InputStream m_215595_(ResourceLocation id) throws IOException;

  /** getResourceStack: every copy, lowest priority first. */
  List<Resource> m_213829_(ResourceLocation id);

  static ResourceManager classpath(String root) {
    ClassLoader loader = ResourceManager.class.getClassLoader();
    return new ResourceManager() {
      private String name(ResourceLocation id) {
        return root + "/" + id.m_135827_() + "/" + id.m_135815_();
      }

      @Override
      public Set<String> m_7187_() {
        Set<String> out = new LinkedHashSet<>(List.of("minecraft", "isaacphone"));
        out.addAll(Loader.mods().keySet());
        return out;
      }

      @Override
      public InputStream m_215595_(ResourceLocation id) throws IOException {
        List<Resource> stack = m_213829_(id);
        if (stack.isEmpty()) throw new FileNotFoundException(id.toString());
        return stack.get(stack.size() - 1).open();
      }

      @Override
      public List<Resource> m_213829_(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        try {
          for (URL url : Collections.list(loader.getResources(name(id)))) out.add(new Resource(url::openStream));
        } catch (IOException e) {
          // none readable
        }
        // getResources lists the first class path entry first; the first one wins, so it goes last.
        Collections.reverse(out);
        return out;
      }
    };
  }
}
