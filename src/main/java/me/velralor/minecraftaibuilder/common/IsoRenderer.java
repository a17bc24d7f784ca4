package me.velralor.minecraftaibuilder.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Renders a region's block states to a PNG. Block colour comes from
 * {@link BlockColors} and the block's shape from {@link BlockShape}, so partial
 * blocks draw as their boxes once cells are large enough.
 * <p>Views are top-down, isometric from a chosen {@link Corner}, both side by side
 * or stacked, and four side elevations, with shade falling off with depth.</p>
 */
public final class IsoRenderer {
    public enum View { TOP, ISO, BOTH, NORTH, SOUTH, EAST, WEST }

    /**
     * Which corner of the region sits nearest the viewer in the isometric view.
     */
    public enum Corner { SE, SW, NE, NW }

    /**
     * Pixel budgets for a render, with caps on the top/elevation cell size and the
     * isometric tile size.
     */
    public enum Size {
        SMALL(640, 480, 10, 10),
        MEDIUM(960, 700, 16, 14),
        LARGE(1400, 1000, 16, 14);

        final int maxWidth;
        final int maxHeight;
        final int maxCell;
        final int maxTile;

        Size(int maxWidth, int maxHeight, int maxCell, int maxTile) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxCell = maxCell;
            this.maxTile = maxTile;
        }
    }

    public record Rendered(byte[] png, Box box, int width, int height) {}

    /** Gap between the two panels of {@link View#BOTH}. */
    private static final int GAP = 12;
    /** Tints for highlighted diff kinds. */
    private static final int ADDED = 0x3FD16B;
    private static final int REMOVED = 0xE5484D;
    private static final int CHANGED = 0xF2C94C;

    private static final Color BACKGROUND = new Color(0x1E2228);

    private IsoRenderer() {}

    /** Renders with {@link Corner#SE} out front. */
    public static Rendered render(Box box, String[] states, View view, Size size) {
        return render(box, states, view, Corner.SE, size);
    }

    /** Renders without highlighting. */
    public static Rendered render(Box box, String[] states, View view, Corner corner, Size size) {
        return render(box, states, view, corner, size, null);
    }

    /**
     * Renders a region and crops the view to the rectangle the geometry lands in,
     * so a large plot with one house does not come back as mostly empty plot.
     *
     * @param highlight optional diff kinds by {@link RegionCodec} index, or {@code null}
     */
    public static Rendered render(Box box, String[] states, View view, Corner corner, Size size,
            Map<Integer, BlockDiff.Kind> highlight) {
        // Colours are computed on the full box before cropping because highlight keys are indexes
        // into the uncropped states.
        int[] colors = colors(states, highlight);
        Box drawn = crop(box, states);
        String[] drawnStates = states;
        int[] drawnColors = colors;
        // Cropping re-encodes both arrays to the smaller box. Every renderer below then indexes
        // with the cropped box, so box is replaced here as well.
        if (!drawn.equals(box)) {
            drawnStates = RegionCodec.crop(box, states, drawn);
            drawnColors = cropColors(box, colors, drawn);
            box = drawn;
        }
        BufferedImage image = switch (view) {
            case TOP -> renderTop(box, drawnStates, drawnColors, size.maxWidth, size.maxHeight, size.maxCell);
            case ISO -> renderIso(box, drawnStates, drawnColors, corner, size.maxWidth, size.maxHeight, size.maxTile);
            case BOTH -> combine(
                    renderTop(box, drawnStates, drawnColors, (size.maxWidth - GAP) / 2, size.maxHeight, size.maxCell),
                    renderIso(box, drawnStates, drawnColors, corner,
                            (size.maxWidth - GAP) / 2, size.maxHeight, size.maxTile),
                    size);
            case NORTH, SOUTH, EAST, WEST -> renderElevation(box, drawnStates, drawnColors, view,
                    size.maxWidth, size.maxHeight, size.maxCell);
        };
        return new Rendered(toPng(image), box, image.getWidth(), image.getHeight());
    }

    /**
     * Maps states to colours. With no highlighting nothing changes. Otherwise
     * blocks with a diff kind are tinted toward that kind's colour and everything
     * else is muted toward the background.
     */
    private static int[] colors(String[] states, Map<Integer, BlockDiff.Kind> highlight) {
        int[] out = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            int rgb = BlockColors.rgb(states[i]);
            // A negative colour means the block is not drawn. It passes through unmixed so the
            // later rgb >= 0 tests still skip it.
            if (rgb < 0) {
                out[i] = rgb;
            } else if (highlight == null) {
                out[i] = rgb;
            } else {
                BlockDiff.Kind kind = highlight.get(i);
                out[i] = kind == null
                        ? mix(rgb, BACKGROUND.getRGB() & 0xFFFFFF, 0.60)
                        : mix(rgb, switch (kind) {
                            case ADDED -> ADDED;
                            case REMOVED -> REMOVED;
                            case CHANGED -> CHANGED;
                        }, 0.65);
            }
        }
        return out;
    }

    private static int mix(int rgb, int toward, double f) {
        // A linear blend per channel: f = 0 keeps rgb, and f = 1 gives toward. For example, r 200
        // toward 0 at f 0.6 gives 80.
        int r = (int) (((rgb >> 16) & 0xFF) * (1 - f) + ((toward >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * (1 - f) + ((toward >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * (1 - f) + (toward & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] cropColors(Box box, int[] colors, Box inner) {
        // The fill order is y, then z, then x, the same order as crop's scan. This assumes
        // RegionCodec lays out the cropped box in that order.
        int[] out = new int[(int) inner.volume()];
        int i = 0;
        for (int y = inner.min().y(); y <= inner.max().y(); y++) {
            for (int z = inner.min().z(); z <= inner.max().z(); z++) {
                for (int x = inner.min().x(); x <= inner.max().x(); x++) {
                    out[i++] = colors[RegionCodec.index(box, x, y, z)];
                }
            }
        }
        return out;
    }

    /** Stacks the two views when that is more compact, side by side otherwise. */
    private static BufferedImage combine(BufferedImage top, BufferedImage iso, Size size) {
        int sideW = top.getWidth() + GAP + iso.getWidth();
        int sideH = Math.max(top.getHeight(), iso.getHeight());
        int stackW = Math.max(top.getWidth(), iso.getWidth());
        int stackH = top.getHeight() + GAP + iso.getHeight();
        // Stacking is chosen only when it gives the smaller area and its height still fits within
        // maxHeight. The long products keep large panels from overflowing int.
        boolean stack = (long) stackW * stackH < (long) sideW * sideH && stackH <= size.maxHeight;
        BufferedImage out = new BufferedImage(stack ? stackW : sideW, stack ? stackH : sideH,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(top, 0, 0, null);
        g.drawImage(iso, stack ? 0 : top.getWidth() + GAP, stack ? top.getHeight() + GAP : 0, null);
        g.dispose();
        return out;
    }

    /**
     * The box that actually contains coloured blocks, padded by one block and
     * clamped to the original box. With no coloured blocks the whole box is kept.
     */
    static Box crop(Box box, String[] states) {
        Vec3 lo = null;
        Vec3 hi = null;
        for (int y = box.min().y(); y <= box.max().y(); y++) {
            for (int z = box.min().z(); z <= box.max().z(); z++) {
                for (int x = box.min().x(); x <= box.max().x(); x++) {
                    if (BlockColors.rgb(states[RegionCodec.index(box, x, y, z)]) >= 0) {
                        Vec3 p = new Vec3(x, y, z);
                        lo = lo == null ? p : Vec3.min(lo, p);
                        hi = hi == null ? p : Vec3.max(hi, p);
                    }
                }
            }
        }
        if (lo == null) {
            return box;
        }
        // The result is padded by one block and then clamped, so it never extends outside the
        // original box.
        int margin = 1;
        return Box.of(
                Vec3.max(box.min(), lo.add(-margin, -margin, -margin)),
                Vec3.min(box.max(), hi.add(margin, margin, margin)));
    }

    /**
     * Top-down: x runs across, z runs down, the first coloured block down each
     * column is drawn, and shade falls with depth below the top of the box.
     */
    private static BufferedImage renderTop(Box box, String[] states, int[] colors,
            int maxWidth, int maxHeight, int maxCell) {
        // The cell size is the largest size that fits the budget, capped at maxCell and never
        // below 1. If the box is wider than maxWidth blocks, the image grows past the budget.
        int cell = Math.max(1, Math.min(maxCell,
                Math.min(maxWidth / box.sizeX(), maxHeight / box.sizeZ())));
        BufferedImage img = new BufferedImage(box.sizeX() * cell, box.sizeZ() * cell,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int z = box.min().z(); z <= box.max().z(); z++) {
            for (int x = box.min().x(); x <= box.max().x(); x++) {
                // The scan runs top down and stops at the first drawn block. depth is 0 at the box
                // top and 1 at the bottom, so brightness falls from 1.0 to 0.45.
                for (int y = box.max().y(); y >= box.min().y(); y--) {
                    int rgb = colors[RegionCodec.index(box, x, y, z)];
                    if (rgb >= 0) {
                        double depth = box.sizeY() <= 1 ? 0
                                : (double) (box.max().y() - y) / (box.sizeY() - 1);
                        g.setColor(shade(rgb, 1.0 - 0.55 * depth));
                        g.fillRect((x - box.min().x()) * cell, (z - box.min().z()) * cell, cell, cell);
                        break;
                    }
                }
            }
        }
        grid(g, cell, box.sizeX(), box.sizeZ());
        g.dispose();
        return img;
    }

    /** Faint cell grid over the finished image, skipped when cells are under six pixels. */
    private static void grid(Graphics2D g, int cell, int columns, int rows) {
        if (cell < 6) {
            return;
        }
        g.setColor(new Color(0, 0, 0, 40));
        for (int i = 0; i <= columns; i++) {
            g.drawLine(i * cell, 0, i * cell, rows * cell);
        }
        for (int i = 0; i <= rows; i++) {
            g.drawLine(0, i * cell, columns * cell, i * cell);
        }
    }

    private static final int SHAPES_FROM = 4;

    /**
     * Side elevation: one column per block across the facade and one row per block
     * of height, shaded by depth. When cells are large enough, partial blocks are
     * drawn as their shape boxes, back to front, and blocks behind them show
     * through until a full cube is reached.
     */
    private static BufferedImage renderElevation(Box box, String[] states, int[] colors, View view,
            int maxWidth, int maxHeight, int maxCell) {
        int sx = box.sizeX();
        int sy = box.sizeY();
        int sz = box.sizeZ();
        boolean alongX = view == View.EAST || view == View.WEST;
        int columns = alongX ? sz : sx;
        int depths = alongX ? sx : sz;
        int cell = Math.max(1, Math.min(maxCell, Math.min(maxWidth / columns, maxHeight / sy)));
        BufferedImage img = new BufferedImage(columns * cell, sy * cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        boolean shapes = cell >= SHAPES_FROM;
        // stack holds the depths of the blocks to paint, nearest first, and is reused for every
        // cell. found never exceeds depths.
        int[] stack = new int[depths];
        for (int ly = 0; ly < sy; ly++) {
            int py = (sy - 1 - ly) * cell;
            for (int col = 0; col < columns; col++) {
                int px = col * cell;
                // Collect coloured blocks from the front until one hides everything behind it.
                int found = 0;
                for (int d = 0; d < depths; d++) {
                    int index = elevationIndex(box, view, col, ly, d);
                    String state = states[index];
                    if (colors[index] < 0) {
                        continue;
                    }
                    stack[found++] = d;
                    // Without shapes every block is a full cell, so the first coloured block hides
                    // everything behind it.
                    if (!shapes || BlockShape.isFullCube(state)) {
                        break; // nothing behind this one shows
                    }
                }
                // The farthest is painted first; the nearest ends on top.
                for (int i = found - 1; i >= 0; i--) {
                    int d = stack[i];
                    int index = elevationIndex(box, view, col, ly, d);
                    String state = states[index];
                    // Depth 0 is the face nearest the viewer. Brightness falls linearly to 0.45 at
                    // the far side.
                    double depth = depths <= 1 ? 0 : (double) d / (depths - 1);
                    g.setColor(shade(colors[index], 1.0 - 0.55 * depth));
                    if (!shapes) {
                        g.fillRect(px, py, cell, cell);
                        continue;
                    }
                    for (double[] b : BlockShape.boxes(state)) {
                        double d0, d1;
                        switch (view) {
                            // Looking at the box from the north puts +x on the viewer's left, so
                            // the x extents are flipped. EAST flips z for the same reason.
                            case NORTH -> { d0 = 1 - b[3]; d1 = 1 - b[0]; }   // mirrored across
                            case SOUTH -> { d0 = b[0]; d1 = b[3]; }
                            case EAST -> { d0 = 1 - b[5]; d1 = 1 - b[2]; }
                            case WEST -> { d0 = b[2]; d1 = b[5]; }
                            default -> { d0 = b[0]; d1 = b[3]; }
                        }
                        int x0 = px + (int) Math.round(d0 * cell);
                        int x1 = px + (int) Math.round(d1 * cell);
                        // Block-local y has its top at 1, so 1 - maxY is the upper pixel edge of
                        // the box.
                        int y0 = py + (int) Math.round((1 - b[4]) * cell);
                        int y1 = py + (int) Math.round((1 - b[1]) * cell);
                        // A width and height of at least 1 pixel keep thin parts, such as a
                        // 1/16-thick pane, visible.
                        g.fillRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
                    }
                }
            }
        }
        grid(g, cell, columns, sy);
        g.dispose();
        return img;
    }

    /** The {@link RegionCodec} index of the block at a column, a row, and a depth from the viewer. */
    private static int elevationIndex(Box box, View view, int col, int ly, int d) {
        Vec3 min = box.min();
        Vec3 max = box.max();
        int y = min.y() + ly;
        return switch (view) {
            // Columns and depths are taken from the viewer's side. Column 0 is the viewer's left,
            // and depth 0 is the face nearest the viewer.
            case NORTH -> RegionCodec.index(box, max.x() - col, y, min.z() + d);
            case SOUTH -> RegionCodec.index(box, min.x() + col, y, max.z() - d);
            case EAST -> RegionCodec.index(box, max.x() - d, y, max.z() - col);
            case WEST -> RegionCodec.index(box, min.x() + d, y, min.z() + col);
            default -> throw new IllegalArgumentException(view + " is not an elevation");
        };
    }

    /**
     * Isometric view from a corner. Blocks are drawn back to front, blocks hidden
     * by opaque full-cube neighbours are skipped, and the image is trimmed to its
     * content.
     */
    private static BufferedImage renderIso(Box box, String[] states, int[] colors,
            Corner corner, int maxWidth, int maxHeight, int maxTile) {
        int sy = box.sizeY();
        // SW and NE turn the region a quarter turn, so the u axis runs along z and the v axis runs
        // along x. sizeX and sizeZ trade places for the tile fit and the loop bounds.
        boolean turned = corner == Corner.SW || corner == Corner.NE;
        int su = turned ? box.sizeZ() : box.sizeX();
        int sv = turned ? box.sizeX() : box.sizeZ();
        double widthUnits = su + sv;
        // The projected footprint is (su + sv) tiles wide and (su + sv) / 2 tiles tall. The column
        // adds sy tiles, and one more tile covers the top face of the first cube, which project
        // draws half a tile above py.
        double heightUnits = (su + sv) / 2.0 + sy + 1.0;
        // The 2 pixels held back here are the 2 pixels added to w and h below. The tile can drop
        // to 1 pixel, so an oversized region still renders and only exceeds the budget.
        int tile = (int) Math.max(1, Math.min(maxTile,
                Math.min((maxWidth - 2) / widthUnits, (maxHeight - 2) / heightUnits)));
        int w = (int) Math.ceil(widthUnits * tile) + 2;
        int h = (int) Math.ceil(heightUnits * tile) + 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        // originX = sv * tile keeps the leftmost point, at lu = 0 and lv = sv, at x = 0. originY =
        // sy * tile leaves room above for the full height of the stack.
        int originX = sv * tile;
        int originY = sy * tile;
        boolean shapes = tile >= SHAPES_FROM;
        // Cubes on one diagonal d = lu + ly + lv paint together, and d runs from 0 to (su - 1) +
        // (sy - 1) + (sv - 1). A 3x2x4 region therefore has d from 0 to 6. A larger d paints later
        // and lands nearer the viewer.
        for (int d = 0; d <= su + sy + sv - 3; d++) {
            // u, y and v climb together so back cubes paint before front ones; the
            // bounds stop one axis starting below zero while another is past its end.
            for (int ly = Math.max(0, d - su - sv + 2); ly <= Math.min(sy - 1, d); ly++) {
                // lv = d - ly - lu has to fall in [0, sv - 1]. The lower bound d - ly - sv + 1
                // keeps lv below sv, and the upper bound d - ly keeps lv at zero or more.
                for (int lu = Math.max(0, d - ly - sv + 1); lu <= Math.min(su - 1, d - ly); lu++) {
                    int lv = d - ly - lu;
                    int index = viewIndex(box, corner, lu, ly, lv);
                    String state = states[index];
                    // states and colors share the RegionCodec order, so one index serves both.
                    int rgb = colors[index];
                    // Blocks with a negative colour are never drawn. A block is also skipped when
                    // its +u, +y and +v neighbours are all opaque full cubes, since those cover
                    // all three of its visible faces.
                    if (rgb < 0 || hidden(box, states, corner, su, sv, lu, ly, lv)) {
                        continue;
                    }
                    // Each step in u moves right one tile and down half a tile, and each step in v
                    // moves left one tile and down half a tile. Each step up in y moves up one
                    // tile.
                    int px = originX + (lu - lv) * tile;
                    int py = originY + (lu + lv) * tile / 2 - ly * tile;
                    if (!shapes || BlockShape.isFullCube(state)) {
                        drawBox(g, px, py, tile, rgb, 0, 0, 0, 1, 1, 1);
                    } else {
                        List<double[]> parts = new ArrayList<>();
                        for (double[] b : BlockShape.boxes(state)) {
                            parts.add(rotate(b, corner));
                        }
                        parts.sort(IsoRenderer::paintOrder);
                        for (double[] b : parts) {
                            drawBox(g, px, py, tile, rgb, b[0], b[1], b[2], b[3], b[4], b[5]);
                        }
                    }
                }
            }
        }
        g.dispose();
        return trim(img);
    }

    /** The {@link RegionCodec} index of grid cell (lu, ly, lv) seen from a corner. */
    private static int viewIndex(Box box, Corner corner, int lu, int ly, int lv) {
        int sx = box.sizeX();
        int sz = box.sizeZ();
        // Maps view-space (lu, lv) back to box-local (lx, lz) for each corner. Each mapping must
        // agree with rotate, or partial shapes turn the wrong way relative to their cell.
        int lx = switch (corner) {
            case SE -> lu;
            case SW -> sx - 1 - lv;
            case NE -> lv;
            case NW -> sx - 1 - lu;
        };
        int lz = switch (corner) {
            case SE -> lv;
            case SW -> lu;
            case NE -> sz - 1 - lu;
            case NW -> sz - 1 - lv;
        };
        return RegionCodec.index(box, box.min().x() + lx, box.min().y() + ly, box.min().z() + lz);
    }

    /** Rotates a block-local box into the view space of the given corner. */
    private static double[] rotate(double[] b, Corner corner) {
        double u0, u1, v0, v1;
        switch (corner) {
            // Each case turns the block-local box the same way viewIndex turns the cell grid. A
            // mirrored axis becomes 1 - max .. 1 - min so that min stays at or below max.
            case SW -> { u0 = b[2]; u1 = b[5]; v0 = 1 - b[3]; v1 = 1 - b[0]; }
            case NE -> { u0 = 1 - b[5]; u1 = 1 - b[2]; v0 = b[0]; v1 = b[3]; }
            case NW -> { u0 = 1 - b[3]; u1 = 1 - b[0]; v0 = 1 - b[5]; v1 = 1 - b[2]; }
            default -> { u0 = b[0]; u1 = b[3]; v0 = b[2]; v1 = b[5]; }
        }
        return new double[] { u0, b[1], v0, u1, b[4], v1 };
    }

    /**
     * Order partial boxes for back-to-front painting. Vertical separation is
     * decisive; otherwise the sum of the horizontal extents decides.
     */
    private static int paintOrder(double[] p, double[] q) {
        // Returns -1 when p lies wholly below q, and 1 when q lies wholly below p. Boxes that
        // overlap in height are ordered by their horizontal centre sums, and a larger u + v is
        // nearer the viewer. This comparison is not guaranteed to be transitive, so List.sort may
        // throw on unusual shape sets.
        if (p[4] <= q[1]) return -1;
        if (q[4] <= p[1]) return 1;
        return Double.compare(p[0] + p[3] + p[2] + p[5], q[0] + q[3] + q[2] + q[5]);
    }

    /** Crops background from the finished image, leaving a small margin. */
    private static BufferedImage trim(BufferedImage img) {
        int background = BACKGROUND.getRGB();
        int x0 = img.getWidth();
        int y0 = img.getHeight();
        int x1 = -1;
        int y1 = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // This compares against getRGB including alpha, which matches pixels in a
                // TYPE_INT_RGB image because they read back as opaque.
                if (img.getRGB(x, y) != background) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 < 0) {
            // An image with no drawn pixels comes back as a single background pixel and not an
            // empty subimage.
            return img.getSubimage(0, 0, 1, 1);
        }
        int margin = 2;
        x0 = Math.max(0, x0 - margin);
        y0 = Math.max(0, y0 - margin);
        x1 = Math.min(img.getWidth() - 1, x1 + margin);
        y1 = Math.min(img.getHeight() - 1, y1 + margin);
        return img.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /**
     * A block is hidden only if its three visible neighbours (+u, +y, +v) are all
     * opaque full cubes, so transparent or partial neighbours leave it drawn.
     */
    private static boolean hidden(Box box, String[] states, Corner corner,
            int su, int sv, int lu, int ly, int lv) {
        return opaque(box, states, corner, su, sv, lu + 1, ly, lv)
                && opaque(box, states, corner, su, sv, lu, ly + 1, lv)
                && opaque(box, states, corner, su, sv, lu, ly, lv + 1);
    }

    private static boolean opaque(Box box, String[] states, Corner corner, int su, int sv,
            int lu, int ly, int lv) {
        // Only the upper bounds are checked. hidden only ever asks for +1 neighbours of in-range
        // cells, so no index can fall below zero.
        if (lu >= su || ly >= box.sizeY() || lv >= sv) {
            return false; // nothing there occludes the block
        }
        String state = states[viewIndex(box, corner, lu, ly, lv)];
        return !BlockColors.isTransparent(state) && BlockShape.isFullCube(state);
    }

    /** Draws one box's three visible faces: top, +v face, +u face. */
    private static void drawBox(Graphics2D g, int px, int py, int a, int rgb,
            double u0, double y0, double v0, double u1, double y1, double v1) {
        int[] xs = new int[4];
        int[] ys = new int[4];

        project(px, py, a, new double[][] {
                { u0, y1, v0 }, { u1, y1, v0 }, { u1, y1, v1 }, { u0, y1, v1 } }, xs, ys);
        g.setColor(shade(rgb, 1.00)); // top
        g.fillPolygon(xs, ys, 4);

        project(px, py, a, new double[][] {
                { u0, y1, v1 }, { u1, y1, v1 }, { u1, y0, v1 }, { u0, y0, v1 } }, xs, ys);
        g.setColor(shade(rgb, 0.78)); // +v face
        g.fillPolygon(xs, ys, 4);

        project(px, py, a, new double[][] {
                { u1, y1, v1 }, { u1, y1, v0 }, { u1, y0, v0 }, { u1, y0, v1 } }, xs, ys);
        g.setColor(shade(rgb, 0.60)); // +u face
        g.fillPolygon(xs, ys, 4);
    }

    /** Isometric projection of view-space points to screen coordinates, +y up. */
    private static void project(int px, int py, int a, double[][] points, int[] xs, int[] ys) {
        // project places the top face of a unit cube at py - half, so the cube spans from there
        // down to py + 1.5 * a.
        int half = a / 2;
        for (int i = 0; i < points.length; i++) {
            double u = points[i][0];
            double y = points[i][1];
            double v = points[i][2];
            xs[i] = px + (int) Math.round((u - v) * a);
            ys[i] = py - half + (int) Math.round((u + v) * half + (1 - y) * a);
        }
    }

    private static Color shade(int rgb, double f) {
        // The factor can exceed 1 in theory, so each channel is capped at 255, the highest value
        // Color accepts.
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * f);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * f);
        int b = (int) Math.min(255, (rgb & 0xFF) * f);
        return new Color(r, g, b);
    }

    private static byte[] toPng(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO writes into memory here, so IOException is unlikely and is rethrown
            // unchecked.
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
