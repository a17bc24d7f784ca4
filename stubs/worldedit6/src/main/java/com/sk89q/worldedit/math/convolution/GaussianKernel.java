// Stand-in for WorldEdit 6's GaussianKernel: normalised (2r+1)² Gaussian weights.
package com.sk89q.worldedit.math.convolution;

public class GaussianKernel {
    final int radius;
    /** Row-major, (dz + radius) * (2 * radius + 1) + dx + radius. */
    final double[] weights;

    public GaussianKernel(int radius, double sigma) {
        this.radius = radius;
        int size = 2 * radius + 1;
        weights = new double[size * size];
        double sum = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                double w = Math.exp(-(dx * dx + dz * dz) / (2 * sigma * sigma));
                weights[(dz + radius) * size + dx + radius] = w;
                sum += w;
            }
        }
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;
    }
}
