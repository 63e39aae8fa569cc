// Stand-in for Simple Voice Chat's Group (not the real API): a voice group.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
  UUID getId();
}
