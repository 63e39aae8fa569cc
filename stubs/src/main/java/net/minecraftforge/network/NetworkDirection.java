// Stand-in for Forge's NetworkDirection (not the real enum): the side a packet goes to.
package net.minecraftforge.network;

public enum NetworkDirection {
  PLAY_TO_SERVER,
  PLAY_TO_CLIENT
}
