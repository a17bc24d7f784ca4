package me.velralor.minecraftaibuilder.common;

/** A parsed schematic file: one full-region state array in local coordinates
 *  (dimensions at the origin), ready to paste anywhere. */
public record Schematic(int sizeX, int sizeY, int sizeZ, String[] states) {}
