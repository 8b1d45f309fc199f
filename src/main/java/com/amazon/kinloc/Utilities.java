package com.amazon.kinloc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * File helpers shared by the localizers. Text is written as UTF-8 and read as UTF-8, or as
 * ISO-8859-1 (the encoding of .properties files) where it is not UTF-8.
 */
public class Utilities {

	/** Overwrites dstPath with an exact copy of srcPath. */
	public static void copyFile(String srcPath, String dstPath) throws IOException {
		Files.copy(Paths.get(srcPath), Paths.get(dstPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The whole text of the file, line terminators kept. */
	public static String readFile(String path) throws IOException {
		byte[] bytes = Files.readAllBytes(Paths.get(path));
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/** The lines of the file without their terminators, decoded as readFile does. */
	public static List<String> readLines(File file) throws IOException {
		return readFile(file.getPath()).lines().collect(Collectors.toList());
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
