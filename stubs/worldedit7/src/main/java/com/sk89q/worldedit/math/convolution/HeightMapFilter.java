// Stand-in for WorldEdit 7's HeightMapFilter: convolves a height grid with a kernel.
package com.sk89q.worldedit.math.convolution;

public class HeightMapFilter {

    private final GaussianKernel kernel;

    public HeightMapFilter(GaussianKernel kernel) {
        this.kernel = kernel;
    }

    /** Cells past the grid's edge read as the nearest edge cell. */
    public int[] filter(int[] data, int width, int length) {
        int r = kernel.radius;
        int size = 2 * r + 1;
        int[] out = new int[data.length];
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                double v = 0;
                for (int i = -r; i <= r; i++) {
                    for (int j = -r; j <= r; j++) {
                        int sx = Math.min(width - 1, Math.max(0, x + i));
                        int sz = Math.min(length - 1, Math.max(0, z + j));
                        v += kernel.weights[(i + r) * size + j + r] * data[sx + sz * width];
                    }
                }
                out[x + z * width] = (int) Math.round(v);
            }
        }
        return out;
    }
}
