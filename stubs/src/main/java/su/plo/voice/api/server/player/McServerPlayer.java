// Stand-in for Plasmo Voice's McServerPlayer (not the real API): a server-side game player.
package su.plo.voice.api.server.player;

public interface McServerPlayer extends McPlayer, McServerEntity {
}
