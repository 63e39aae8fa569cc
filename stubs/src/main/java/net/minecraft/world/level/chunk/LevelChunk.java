// Stand-in for Minecraft's LevelChunk (not the real class): an empty chunk that can hold block
// entities. Extra: LevelChunk(ChunkPos) ctor; the block-entity map is mutable.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
  private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

  public LevelChunk(ChunkPos pos) {
    super(pos);
  }

  /** getBlockEntities */
  public Map<BlockPos, BlockEntity> m_62954_() {
    return blockEntities;
  }

  /** getBlockState: air everywhere. */
  public BlockState m_8055_(BlockPos pos) {
    return BlockState.AIR;
  }
}
