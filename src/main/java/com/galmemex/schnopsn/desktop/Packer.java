package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.tools.texturepacker.TexturePacker;

/**
 * Packs the texture atlases from {@code local/} into {@code android/assets/}: the sprite atlas from
 * {@code graphics/}, the UI-region atlas from {@code regions/} (when that folder exists), and the
 * {@code card/} and {@code cardF1..F5/} atlases.
 *
 * Pass {@code regions} to pack only UI-region atlases, or
 * {@code graphics} to pack only the sprite atlas.
 */
public class Packer {

	/**
	 * Only the first argument counts. Any value other than "regions" or "graphics" runs the full
	 * pack.
	 */
	public static void main (String[] args) throws Exception {
		boolean onlyRegions = args.length > 0 && args[0].equals("regions");
		boolean onlyGraphics = args.length > 0 && args[0].equals("graphics");

		// A graphics-only run returns here, before regions and cards.
		if (onlyGraphics) {
			System.out.println("Packing: local/graphics/ -> android/assets/graphics");
			TexturePacker.process("local/graphics/", "android/assets/graphics", "sprite");
			return;
		}
		if (!onlyRegions) {
			System.out.println("Packing: local/graphics/ -> android/assets/graphics");
			TexturePacker.process("local/graphics/", "android/assets/graphics", "sprite");
		}
		// Regions are packed in both the full run and the regions-only run.
		packRegions();
		if (onlyRegions) {
			return;
		}

		System.out.println("Packing: local/card/ -> android/assets/card");
		TexturePacker.process("local/card/", "android/assets/card", "sprite");

		// The loop packs faces 1 to 5, cardF1 through cardF5.
		for (int face = 1; face <= 5; face++) {
			System.out.println("Packing: local/cardF" + face + "/ -> android/assets/cardF" + face);
			TexturePacker.process("local/cardF" + face + "/", "android/assets/cardF" + face, "sprite");
		}

		System.out.println("\nPacking complete!");
	}

	private static void packRegions() {
		// A missing regions folder is skipped without any message.
		if (!new java.io.File("local/regions").isDirectory()) {
			return;
		}
		System.out.println("Packing: local/regions/ -> android/assets/regions");
		TexturePacker.process("local/regions/", "android/assets/regions", "regions");
	}
}
