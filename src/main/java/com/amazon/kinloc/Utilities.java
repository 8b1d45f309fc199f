package com.amazon.kinloc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers shared by the localizers. Text is read and written as UTF-8.
 */
public class Utilities {

	/** Overwrites dstPath with an exact copy of srcPath. */
	public static void copyFile(String srcPath, String dstPath) throws IOException {
		Files.copy(Paths.get(srcPath), Paths.get(dstPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The whole text of the file, line terminators kept. */
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/** The lines of the file without their terminators. */
	public static List<String> readLines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Replaces the file's content with the given text. */
	public static void writeFile(String content, String path) throws IOException {
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Rewrites the file without its empty and whitespace-only lines. */
	public static void removeWhiteSpaceLine(String path) throws IOException {
		List<String> kept = new ArrayList<String>();
		for (String line : readLines(new File(path))) {
			if (!line.trim().isEmpty()) {
				kept.add(line);
			}
		}
		writeFile(String.join("\n", kept) + "\n", path);
	}
}
