// Stand-in for Plasmo Voice's McServerEntity (not the real API): a game entity as the voice mod sees it.
package su.plo.voice.api.server.player;

public interface McServerEntity {
}
