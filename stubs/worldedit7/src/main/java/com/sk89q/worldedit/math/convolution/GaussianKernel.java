// Stand-in for WorldEdit 7's GaussianKernel: a normalised (2r+1)² Gaussian weight matrix.
package com.sk89q.worldedit.math.convolution;

public class GaussianKernel {

    final int radius;
    /** Row-major over (i, j) in [-radius, radius]². */
    final double[] weights;

    public GaussianKernel(int radius, double sigma) {
        this.radius = radius;
        int size = 2 * radius + 1;
        weights = new double[size * size];
        double sum = 0;
        for (int i = -radius; i <= radius; i++) {
            for (int j = -radius; j <= radius; j++) {
                double w = Math.exp(-(i * i + j * j) / (2 * sigma * sigma));
                weights[(i + radius) * size + j + radius] = w;
                sum += w;
            }
        }
        for (int k = 0; k < weights.length; k++) {
            weights[k] /= sum;
        }
    }
}
