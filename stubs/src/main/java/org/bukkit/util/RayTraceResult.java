// Stand-in for the Paper API (org.bukkit.util.RayTraceResult): what a ray trace hit (block and face, or entity) and where.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.Nullable;

public final class RayTraceResult {
    private final Vector hitPosition;
    private final @Nullable Block hitBlock;
    private final @Nullable BlockFace hitBlockFace;
    /**
     * Stored, but unlike Bukkit this stub has no getHitEntity to read it back.
     */
    private final @Nullable Entity hitEntity;

    public RayTraceResult(Vector hitPosition, @Nullable Block hitBlock, @Nullable BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, @Nullable Entity hitEntity, @Nullable BlockFace hitBlockFace) {
        this(hitPosition, null, hitBlockFace, hitEntity);
    }

    private RayTraceResult(Vector hitPosition, @Nullable Block hitBlock, @Nullable BlockFace hitBlockFace,
            @Nullable Entity hitEntity) {
        // A null hitPosition fails here with NullPointerException in this stub, where Bukkit
        // checks it first and throws IllegalArgumentException.
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public @Nullable Block getHitBlock() {
        return hitBlock;
    }

    public @Nullable BlockFace getHitBlockFace() {
        return hitBlockFace;
    }
}
