/*
 * Runs an in-place radix-2 complex FFT of length 2^m over parallel real and imaginary arrays. It
 * first permutes the entries into bit-reversed index order, then runs m butterfly stages. Within
 * each stage the twiddle factor is advanced by complex multiplication instead of calls to sin and
 * cos. Half-angle formulas halve the stage angle each time (π, π/2, π/4…). Direction 1 negates the
 * sine, giving the e^-i kernel, and divides every output by n. Any other value uses e^+i unscaled.
 */
package app.media;

public abstract class FastFourierTransform {
    public static void transform(int direction, int m, double[] real, double[] imag) {
        double p0, p1, p2, p3, p4, t;
        int n = 1;
        // Both arrays must hold at least n = 2^m entries; m = 0 gives n = 1 and leaves the data
        // unchanged.
        for (int i = 0; i < m; i++) {
            n *= 2;
        }
        int m1 = n >> 1;
        int j = 0;
        // bit-reversal reordering
        for (int k = 0; k < n - 1; k++) {
            if (k < j) {
                t = real[k];
                p0 = imag[k];
                real[k] = real[j];
                imag[k] = imag[j];
                real[j] = t;
                imag[j] = p0;
            }
            int bit = m1;
            // Increments j in mirrored bit order: set bits are cleared from the top down, then the
            // first clear bit is set.
            while (bit <= j) {
                j -= bit;
                bit >>= 1;
            }
            j += bit;
        }
        int q = 1;
        double u = -1.0;
        p0 = 0.0;
        for (int k = 0; k < m; k++) {
            p1 = 1.0;
            p2 = 0.0;
            int u1 = q << 1;
            for (int k2 = 0; k2 < q; k2++) {
                for (int k3 = k2; k3 < n; k3 += u1) {
                    int ku = k3 + q;
                    p3 = real[ku];
                    p4 = imag[ku];
                    t = p1 * p3 - p2 * p4;
                    p4 = p1 * p4 + p3 * p2;
                    real[ku] = real[k3] - t;
                    imag[ku] = imag[k3] - p4;
                    real[k3] = real[k3] + t;
                    imag[k3] = imag[k3] + p4;
                }
                p3 = (p1 * u) - (p2 * p0);
                p2 = (p1 * p0) + (p2 * u);
                p1 = p3;
            }
            p0 = Math.sqrt((1.0 - u) / 2);
            if (direction == 1) {
                p0 = -p0;
            }
            u = Math.sqrt((u + 1.0) / 2);
            q = u1;
        }
        if (direction == 1) {
            for (int k = 0; k < n; k++) {
                real[k] /= n;
                imag[k] /= n;
            }
        }
    }

}
