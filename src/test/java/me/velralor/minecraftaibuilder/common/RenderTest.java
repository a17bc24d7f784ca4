/*
 * Renders a 3x3x3 region of grass, stairs, a slab, glass and a torch with IsoRenderer, once as a
 * north elevation and once as an isometric view. Each result must decode as a PNG of the expected
 * size with at least one drawn pixel.
 */
package me.velralor.minecraftaibuilder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class RenderTest {

    /**
     * Decodes the PNG, asserts its size, and returns true at the first pixel whose RGB, with alpha
     * masked off, differs from 0x1E2228; an image entirely of that colour returns false.
     */
    private static boolean drawn(byte[] png, int width, int height) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0x1E2228) return true;
        return false;
    }

    @Test
    void rendersColouredShapesOfASmallRegion() throws IOException {
        Box box = Box.of(new Vec3(0, 0, 0), new Vec3(2, 2, 2));
        String[] states = new String[27];
        // Indexes 0 to 8 start as grass_block and the rest as air, before four cells are
        // overwritten by coordinate.
        for (int i = 0; i < 27; i++) states[i] = i < 9 ? "grass_block" : "air";
        states[RegionCodec.index(box, 0, 1, 0)] = "oak_stairs[facing=east,half=bottom]";
        states[RegionCodec.index(box, 1, 1, 1)] = "stone_slab[type=top]";
        states[RegionCodec.index(box, 2, 1, 2)] = "glass";
        states[RegionCodec.index(box, 2, 2, 0)] = "torch";
        // 10 px cells over a 3x3x3 region; the elevation keeps its cell grid.
        IsoRenderer.Rendered north = IsoRenderer.render(box, states, IsoRenderer.View.NORTH, IsoRenderer.Size.SMALL);
        assertTrue(drawn(north.png(), 30, 30));
        IsoRenderer.Rendered iso = IsoRenderer.render(box, states, IsoRenderer.View.ISO, IsoRenderer.Size.SMALL);
        // The isometric size is read back from the result, since the test does not fix it.
        assertTrue(drawn(iso.png(), iso.width(), iso.height()));
    }
}
