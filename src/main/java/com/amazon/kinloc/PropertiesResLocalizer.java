/*
 * Pseudo-localizes a key=value properties file. setOutFile records and creates the target, and
 * setInputFile records the source. run fills the target from the source, rewrites the part after =
 * on each matching line through Translator, and saves the result. Unlike the => variant, no
 * padding by key is added, and run returns false when there is no target file or when any
 * exception occurs.
 */
package com.amazon.kinloc;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesResLocalizer extends PseudoLocalizer {
	@Override
	public Boolean setInputFile(File source) throws IOException {
		sourceFile = source;
		return true;
	}
	
	@Override	
	public Boolean setOutFile(File outputFilePath) throws IOException {
		targetFile = outputFilePath;
		if (!targetFile.isFile()) {
			targetFile.createNewFile();
			logger.info(String.format("New file: %s", targetFile.toString()));
		} else {
			logger.info(String.format("Modify file: %s", targetFile.toString()));
		}		
		return true;
	}

	@Override
	public Boolean run() {
		if (null == targetFile || !targetFile.isFile()) {
            return false;
        }

		try {
			
			Utilities.copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
			String fileText = Utilities.readFile(targetFile.getAbsolutePath());
			List<String> lines = Utilities.readLines(targetFile);
			
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				// Group 1 is greedy, so it ends at the last = on the line: 'a=b=c' gives key 'a=b'
				// and value 'c'. Lines without = are left unchanged.
				String patternStr = "(.*)(\\s{0,}=\\s{0,})(.*)";
				Pattern pattern = Pattern.compile(patternStr);
				Matcher m = pattern.matcher(line);
				
				if (m.matches() && m.groupCount() == 3) {
					String result = Translator.replaceText(m.group(3));
					// The replace changes every copy of this exact line text in the file, so
					// duplicate lines are all rewritten on the first pass.
					fileText = fileText.replace(line, m.group(1) + m.group(2) + result);
				}
			}
			
			Utilities.writeFile(fileText, targetFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
}
