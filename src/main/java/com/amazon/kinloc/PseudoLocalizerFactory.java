package com.amazon.kinloc;

/**
 * create an pseudoLocalizer instance according to the input file type
 */
public class PseudoLocalizerFactory {

	/**
	 * Extensions match case-insensitively and need the leading dot; any other type yields null.
	 */
	static PseudoLocalizer create(String fileType) {

		return fileType.equalsIgnoreCase(".xml") ? new XmlResLocalizer()
				: fileType.equalsIgnoreCase(".js") ? new JsonResLocalizer()
						: fileType.equalsIgnoreCase(".properties") ? new PropertiesResLocalizer()
								: fileType.equalsIgnoreCase(".mi") ? new MasonResLocalizer()
										: null;
	}
}
