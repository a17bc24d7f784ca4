// Stand-in for WorldEdit 6's HeightMapFilter: one pass of a kernel over a grid of heights.
package com.sk89q.worldedit.math.convolution;

public class HeightMapFilter {
    private final GaussianKernel kernel;

    public HeightMapFilter(GaussianKernel kernel) {
        this.kernel = kernel;
    }

    /** Cells past the grid's edge take the nearest edge cell's height. */
    double[] filter(double[] heights, int width, int length) {
        int r = kernel.radius;
        double[] out = new double[heights.length];
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                double sum = 0;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        int cx = Math.min(width - 1, Math.max(0, x + dx));
                        int cz = Math.min(length - 1, Math.max(0, z + dz));
                        sum += kernel.weights[(dz + r) * (2 * r + 1) + dx + r] * heights[cz * width + cx];
                    }
                }
                out[z * width + x] = sum;
            }
        }
        return out;
    }
}
