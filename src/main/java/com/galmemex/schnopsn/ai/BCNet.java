/*
 * Runs a transformer policy network's forward pass on a 600-float game encoding and turns its 42
 * logits into one chosen action id. Either constructor fills the name-to-tensor map before any
 * inference. logits slices the input into four feature tokens and ten trick tokens, adds
 * positional embeddings, runs the encoder layers through layer and mha, and projects the
 * normalized first token to logits. act and actTemp then choose among the caller's legal ids,
 * greedily or by temperature sampling.
 */
package com.galmemex.schnopsn.ai;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Java forward pass of a transformer policy network.
 *
 * Architecture: the 600-float input is projected into 14 tokens (CLS, state, hand, belief,
 * 10 tricks) plus a learned positional embedding -> 4-layer Pre-LayerNorm encoder
 * (4 heads, GELU) -> final LayerNorm on CLS -> Linear(192,42) -> 42 logits. Linear weights
 * are stored [out,in] row-major (y=Wx+b); LayerNorm has weight and bias. Tensors are
 * addressed by name.
 *
 * Plain Java (no libGDX dependency).
 */
public final class BCNet {

    public static final int INPUT_DIM = 600;
    public static final int NUM_ACTIONS = 42;

    /**
     * Width 192 is split into 4 heads of 48, so H*HD must equal D; the feed-forward width is 384,
     * with 4 layers and 14 tokens. The kernels index arrays by these values without checks, so
     * they must match the tensor shapes in the loaded weights.
     */
    private static final int D = 192, H = 4, HD = 48, FF = 384, L = 4, T = 14;

    /**
     * Tensors by manifest name, each a flat float array; a missing name yields null here and fails
     * at its first use inside logits.
     */
    private final Map<String, float[]> w = new HashMap<>();

    /** Load manifest.txt plus one weights/&lt;name&gt;.bin file per tensor from a directory. */
    public BCNet(String dir) throws IOException {
        // Only the first field of each manifest line is used; each tensor file is read as
        // little-endian float32, so 768 bytes give 192 floats and any trailing 1 to 3 bytes are
        // dropped.
        Path base = Path.of(dir);
        for (String line : Files.readAllLines(base.resolve("manifest.txt"))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String name = line.split("\\s+")[0];
            byte[] raw = Files.readAllBytes(base.resolve("weights").resolve(name + ".bin"));
            ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            float[] f = new float[raw.length / 4];
            for (int i = 0; i < f.length; i++) f[i] = bb.getFloat();
            w.put(name, f);
        }
    }

    /**
     * Load from manifest text + ONE packed little-endian float32 weights blob. Each manifest
     * line is "name byte_offset nfloats".
     */
    public BCNet(String manifestText, byte[] blob) {
        ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        for (String line : manifestText.split("\\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+");
            String name = p[0];
            // The offset is an absolute byte position in the blob; e.g. a line "x 16 3" reads the
            // floats at bytes 16..27. A line with fewer than three fields throws, and each tensor
            // is positioned independently of the others.
            int off = Integer.parseInt(p[1]);
            int nf = Integer.parseInt(p[2]);
            float[] f = new float[nf];
            bb.position(off);
            for (int i = 0; i < nf; i++) f[i] = bb.getFloat();
            w.put(name, f);
        }
    }

    // ---- core kernels (params float32; accumulations in double) ----

    private static float[] linear(float[] x, float[] W, float[] b, int in, int out) {
        float[] y = new float[out];
        for (int o = 0; o < out; o++) {
            // The bias seeds the accumulator; row o of W starts at o*in, so with in=192 output 5
            // reads W[960..1151].
            double s = b[o];
            int base = o * in;
            for (int i = 0; i < in; i++) s += (double) x[i] * W[base + i];
            y[o] = (float) s;
        }
        return y;
    }

    private static float[] layernorm(float[] x, float[] g, float[] b) {
        int n = x.length;
        double mu = 0;
        for (float v : x) mu += v;
        mu /= n;
        double var = 0;
        for (float v : x) {
            double d = v - mu;
            var += d * d;
        }
        var /= n;
        // Population variance plus 1e-5 keeps the divisor nonzero, so a constant vector yields
        // outputs equal to the bias.
        double inv = 1.0 / Math.sqrt(var + 1e-5);
        float[] y = new float[n];
        for (int i = 0; i < n; i++) y[i] = (float) (((x[i] - mu) * inv) * g[i] + b[i]);
        return y;
    }

    private static double erf(double x) { // Abramowitz-Stegun approximation
        double t = 1.0 / (1.0 + 0.3275911 * Math.abs(x));
        double y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t
                - 0.284496736) * t + 0.254829592) * t * Math.exp(-x * x);
        return x >= 0 ? y : -y;
    }

    /**
     * Computes x times the normal CDF using the approximate erf; gelu(0) is 0 and large positive x
     * returns nearly x.
     */
    private static float gelu(float x) { return (float) (0.5 * x * (1.0 + erf(x / Math.sqrt(2.0)))); }

    private static void softmax(float[] s) {
        // Subtracting the maximum avoids overflow in exp, and masked entries at negative infinity
        // become 0. If every entry were negative infinity the result would be NaN.
        float mx = Float.NEGATIVE_INFINITY;
        for (float v : s) if (v > mx) mx = v;
        double sum = 0;
        for (int i = 0; i < s.length; i++) { s[i] = (float) Math.exp(s[i] - mx); sum += s[i]; }
        for (int i = 0; i < s.length; i++) s[i] = (float) (s[i] / sum);
    }

    /** Multi-head self-attention. x is [T][D]. keyPadIsPad[t]=true => key t is masked out. */
    private float[][] mha(float[][] x, String pre, boolean[] keyPadIsPad) {
        float[] inW = w.get(pre + "self_attn__in_proj_weight"); // [3D, D]
        float[] inB = w.get(pre + "self_attn__in_proj_bias");   // [3D]
        float[] outW = w.get(pre + "self_attn__out_proj__weight");
        float[] outB = w.get(pre + "self_attn__out_proj__bias");
        // Shadows the T constant with the actual token count; q, k and v are the three consecutive
        // D-wide thirds of each token's 3D projection.
        int T = x.length;
        float[][] qkv = new float[T][];
        for (int t = 0; t < T; t++) qkv[t] = linear(x[t], inW, inB, D, 3 * D);
        float[][] ctx = new float[T][D];
        for (int h = 0; h < H; h++) {
            // Head h reads its own 48-wide band from each third, e.g. for h=1 q starts at 48, k at
            // 240 and v at 432, and it writes the same band 48..95 of ctx.
            int qo = h * HD, ko = D + h * HD, vo = 2 * D + h * HD;
            for (int t = 0; t < T; t++) {
                float[] sc = new float[T];
                for (int s = 0; s < T; s++) {
                    if (keyPadIsPad[s]) { sc[s] = Float.NEGATIVE_INFINITY; continue; }
                    double d = 0;
                    for (int j = 0; j < HD; j++) d += (double) qkv[t][qo + j] * qkv[s][ko + j];
                    // Scores are scaled by sqrt(48) before the softmax over keys s, so each
                    // query's weights sum to 1 over the unmasked keys.
                    sc[s] = (float) (d / Math.sqrt(HD));
                }
                softmax(sc);
                for (int j = 0; j < HD; j++) {
                    double acc = 0;
                    for (int s = 0; s < T; s++) acc += (double) sc[s] * qkv[s][vo + j];
                    ctx[t][h * HD + j] = (float) acc;
                }
            }
        }
        float[][] res = new float[T][];
        for (int t = 0; t < T; t++) res[t] = linear(ctx[t], outW, outB, D, D);
        return res;
    }

    /**
     * Updates x in place with two residual additions and returns the same array; normalization
     * applies only to the sublayer inputs, not to the residual stream.
     */
    private float[][] layer(float[][] x, int i, boolean[] kpm) {
        String pre = "trunk__encoder__layers__" + i + "__";
        // pre-LN self-attention sublayer
        float[][] h = new float[T][];
        for (int t = 0; t < T; t++)
            h[t] = layernorm(x[t], w.get(pre + "norm1__weight"), w.get(pre + "norm1__bias"));
        float[][] a = mha(h, pre, kpm);
        for (int t = 0; t < T; t++) for (int d = 0; d < D; d++) x[t][d] += a[t][d];
        // pre-LN feed-forward sublayer
        for (int t = 0; t < T; t++) {
            float[] h2 = layernorm(x[t], w.get(pre + "norm2__weight"), w.get(pre + "norm2__bias"));
            float[] f = linear(h2, w.get(pre + "linear1__weight"), w.get(pre + "linear1__bias"), D, FF);
            for (int j = 0; j < FF; j++) f[j] = gelu(f[j]);
            float[] f2 = linear(f, w.get(pre + "linear2__weight"), w.get(pre + "linear2__bias"), FF, D);
            for (int d = 0; d < D; d++) x[t][d] += f2[d];
        }
        return x;
    }

    // ---- model forward on the structured 600-float input ----

    private static float[] slice(float[] x, int from, int to) {
        float[] y = new float[to - from];
        System.arraycopy(x, from, y, 0, to - from);
        return y;
    }

    /** Forward: returns the 42 logits. */
    public float[] logits(float[] x) {
        // Input layout: 0..1 player, 2..21 hand, 22..97 public, 98..547 ten 45-float tricks,
        // 548..599 belief. The state token joins player and public into 78 floats.
        float[] player = slice(x, 0, 2);
        float[] pub = slice(x, 22, 98);
        float[] hand = slice(x, 2, 22);
        float[] belief = slice(x, 548, 600);
        float[] stateIn = new float[2 + 76];
        System.arraycopy(player, 0, stateIn, 0, 2);
        System.arraycopy(pub, 0, stateIn, 2, 76);

        float[][] tok = new float[T][];
        // Cloned because the positional add and the residual updates write into the token arrays,
        // which would otherwise change the stored weight.
        tok[0] = w.get("trunk__cls_token").clone();
        tok[1] = linear(stateIn, w.get("trunk__proj_state__weight"), w.get("trunk__proj_state__bias"), 2 + 76, D);
        tok[2] = linear(hand, w.get("trunk__proj_hand__weight"), w.get("trunk__proj_hand__bias"), 20, D);
        tok[3] = linear(belief, w.get("trunk__proj_belief__weight"), w.get("trunk__proj_belief__bias"), 1 + 4 + 8 + 39, D);

        // Only tokens 4..13 can be masked; tokens 0..3 are never masked, so every attention row
        // has at least four finite scores.
        boolean[] kpm = new boolean[T];
        for (int i = 0; i < 10; i++) {
            float[] tr = slice(x, 98 + i * 45, 98 + i * 45 + 45);
            tok[4 + i] = linear(tr, w.get("trunk__proj_trick__weight"), w.get("trunk__proj_trick__bias"), 45, D);
            kpm[4 + i] = !(tr[0] + tr[1] > 0); // mask trick slots whose first two features are both zero
        }
        // + learned positional embedding
        float[] pos = w.get("trunk__pos_embed");
        for (int t = 0; t < T; t++) for (int d = 0; d < D; d++) tok[t][d] += pos[t * D + d];

        for (int i = 0; i < L; i++) tok = layer(tok, i, kpm);

        // Only the first token's final state feeds the head; the other 13 tokens affect the result
        // solely through attention.
        float[] cls = layernorm(tok[0], w.get("trunk__final_norm__weight"), w.get("trunk__final_norm__bias"));
        return linear(cls, w.get("head__weight"), w.get("head__bias"), D, NUM_ACTIONS);
    }

    /** Greedy argmax over the legal actions (single-action shortcut). */
    public int act(float[] x, int[] legal) {
        if (legal.length == 1) return legal[0];
        float[] z = logits(x);
        // Logits of illegal ids are ignored. Ties keep the earliest legal entry, and if all legal
        // logits are NaN the result is legal[0].
        int best = legal[0];
        float bv = Float.NEGATIVE_INFINITY;
        for (int a : legal) if (z[a] > bv) { bv = z[a]; best = a; }
        return best;
    }

    /**
     * Softmax sampling over the LEGAL actions with temperature T.
     * T <= 1e-6 -> greedy. Returns the sampled action id.
     */
    public int actTemp(float[] x, int[] legal, double T, Random rng) {
        if (legal.length == 1) return legal[0];
        if (T <= 1e-6) return act(x, legal);
        float[] z = logits(x);
        double mx = Double.NEGATIVE_INFINITY;
        double[] p = new double[legal.length];
        for (int i = 0; i < legal.length; i++) {
            // Logits are divided by T and shifted by the max before exp, so each probability is
            // proportional to exp(z/T). With logits 2 and 0, the first is drawn about 88% of the
            // time at T=1 and about 69% at T=2.5.
            p[i] = z[legal[i]] / T;
            if (p[i] > mx) mx = p[i];
        }
        double sum = 0;
        for (int i = 0; i < p.length; i++) { p[i] = Math.exp(p[i] - mx); sum += p[i]; }
        // Inverse-CDF draw: r is uniform over [0,sum) and the first legal entry whose running
        // total reaches r wins. The final return covers rounding that leaves c just below r.
        double r = rng.nextDouble() * sum, c = 0;
        for (int i = 0; i < p.length; i++) { c += p[i]; if (r <= c) return legal[i]; }
        return legal[legal.length - 1];
    }
}
