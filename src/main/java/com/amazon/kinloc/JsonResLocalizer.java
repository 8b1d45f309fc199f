/*
 * Pseudo-localizes a script resource that holds a strings.init( call with a JSON object of string
 * pairs. setOutFile records and creates the target, and setInputFile records the source. run fills
 * the target from the source, rewrites each value through Translator with padding by key, and
 * writes the edited object back in place. run returns false when there is no target file.
 */
package com.amazon.kinloc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JsonResLocalizer extends PseudoLocalizer {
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
			String jsFileText = Utilities.readFile(targetFile.getAbsolutePath());
			String header = "strings.init(";
			String beginTag = "{";
			String endTag = "}";
			if (jsFileText.contains(header)) {
				// The object runs from the first { to the last } in the whole text. For example,
				// 'strings.init({"a":"b"});' gives '{"a":"b"}'.
				int idxStart = jsFileText.indexOf(beginTag);
				int idxEnd = jsFileText.lastIndexOf(endTag);
				String jsText = jsFileText.substring(idxStart, idxEnd+1);
				if (mDebug) {
					System.out.println(jsText);
				}
				Map<String, String> map = new Gson().fromJson(jsText, new TypeToken<HashMap<String, String>>() {}.getType());
				if (mDebug) {
					System.out.println("String count before change:" + map.size());
				}
				String json = jsText;
				for(Map.Entry<String, String> en:map.entrySet()) {
					String key = en.getKey();
					String text = en.getValue();
					if (key.equals("creativeCommons") && mDebug) {
						System.out.println("");
					}
					String result = Translator.replaceText(text);
					result = Translator.addPadding(key, result);
					try {
						// A value is changed only where it follows its own key and that key is not
						// preceded by a word character or $. The $1 group keeps the original
						// spacing around the colon, and quotes in the result are written to the
						// file escaped with a backslash.
						json = json.replaceAll("(?<![\\w$])" + Pattern.quote(key) + "(\\s{0,}:\\s{0,})\"" + Pattern.quote(text.replace("\"", "\\\"")) + "\"", key + "$1\"" + result.replace("\"", "\\\\\"") + "\"");
					} catch (Exception e) {
						// If the pattern replace throws, every quoted copy of the original value
						// is swapped, whatever key it belongs to.
						json = json.replace("\"" + text + "\"", "\"" + result + "\"");
					}				
				}
				if (mDebug) {
					System.out.println(json);
				}
				Utilities.writeFile(jsFileText.replace(jsText, json), targetFile.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
			
		return true;
		
	}
}
