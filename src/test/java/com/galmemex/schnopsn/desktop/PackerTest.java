/*
 * Runs the Packer's main class in a separate JVM whose working directory is a fresh temporary
 * folder holding two generated PNGs, then reads the atlas and sheet it wrote. The child's class
 * path is built from the code-source locations of the Packer, the libGDX texture packer and the
 * libGDX Array class. It runs headless, with the same java executable as the test when that can be
 * found.
 */
package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.tools.texturepacker.TexturePacker;
import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Packer packs a generated local/ folder into android/assets (it works relative to its working directory). */
class PackerTest {

    /**
     * Returns the jar or classes folder a class was loaded from, going through its URI so escaped
     * characters in the path are decoded.
     */
    private static String jarOf(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    void packsTheGraphicsFolderIntoAnAtlas() throws Exception {
        Path root = Files.createTempDirectory("packer");
        Path graphics = Files.createDirectories(root.resolve("local/graphics"));
        for (String name : new String[]{"ace", "king"}) {
            // Blank 16 by 24 ARGB images are enough, since only their file names must show up as
            // atlas regions.
            ImageIO.write(new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB), "png", graphics.resolve(name + ".png").toFile());
        }
        String cp = String.join(File.pathSeparator, jarOf(Packer.class), jarOf(TexturePacker.class), jarOf(Array.class));
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Djava.awt.headless=true",
                "-cp", cp, Packer.class.getName(), "graphics").directory(root.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);

        String atlas = Files.readString(root.resolve("android/assets/graphics/sprite.atlas"));
        // In the atlas text, region names sit on lines of their own.
        assertTrue(atlas.contains("\nace\n") && atlas.contains("\nking\n"), atlas);
        assertTrue(Files.exists(root.resolve("android/assets/graphics/sprite.png")));
        // a graphics-only run stops before the card atlases
        assertFalse(Files.exists(root.resolve("android/assets/card")));
    }
}
