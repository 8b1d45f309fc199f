package com.amazon.kinloc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Pseudo-localizes an Android resource XML file. The source is copied to the target, the copy is
 * parsed, then two passes run: the first rewrites text, and the second pads string, item and
 * timezone content. The result is written back to the target.
 */
public class XmlResLocalizer extends PseudoLocalizer 
{
	/** 
	 * Android Resource XML files are where string and other resources are defined, suchs as 
	 * langauge values file, etc. This class format the target files and add padding to the strings. 
	 */
	
	static final Set<String> LOCALIZABLE_ELEMENTS = new HashSet<String>(Arrays.asList(new String[] {
		    "string", "string-array", "plurals", "timezone"}));
	
	@Override
    public Boolean setInputFile(File inputFilePath) throws IOException
    {
    	sourceFile = inputFilePath;
    	if (targetFile == null)
        {
	    	// "values" in the file's folder name is replaced, e.g. res/values/strings.xml becomes
	    	// res/values-cs-rCZ/strings.xml.
	    	String targetFileName = inputFilePath.toString().replaceFirst(
	    			"values(?=[^/\\\\]*[/\\\\][^/\\\\]*$)", "values-cs-rCZ");
			if (inputFilePath.toString() == targetFileName)
				throw new IOException("Path pattern for android Resource files not found.");
			
			targetFile = new File(targetFileName);
			if (!(targetFile.exists()))
			{
				// mkdir creates only the last directory level, so the grandparent directory must
				// already exist.
				targetFile.getParentFile().mkdir();
				targetFile.createNewFile();
				logger.info( String.format("New file: %s", targetFileName));
			} else {
				/*
				 * check timestamp only apply to no output file is provided, if output file is provided
				 * just do the update with in place file modification.
				 */
				if(mCheckTimeStamp && sourceFile.lastModified() < targetFile.lastModified())
				{
					// With timestamp checking on, a target newer than its source returns false so
					// the caller skips this file.
					logger.info( String.format("%s already exists, skip.", targetFileName));
					return false;
				} else
				{
					logger.info( String.format("Modify file: %s", targetFileName));
				}
			}
        }
        return true;
    }
    
	@Override
    public Boolean setOutFile(File outputFilePath) throws IOException
    {
        // setInputFile derives a target only while targetFile is null, so this must be called
        // first for the explicit output to take effect.
        targetFile = outputFilePath;
        if (!targetFile.exists())
        {
        	logger.info( String.format("New file: %s", outputFilePath.toString()));
            targetFile.getAbsoluteFile().getParentFile().mkdirs();
            targetFile.createNewFile();
        }
        return true;
    }
	
	@Override
	public Boolean run() {

		try {
			loadExclusionList();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		SAXBuilder builder = new SAXBuilder();
		// external entities and DTDs are not loaded from the input file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// The source is never written. The copy at the target path is parsed and then
			// overwritten with the result.
			Utilities.copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
			Document d = builder.build(targetFile);
			Element root = d.getRootElement();
			String rootName = root.getName(); 
			 
			Format format = Format.getRawFormat();
			format.setTextMode(Format.TextMode.PRESERVE);
			// Escaping processing instructions are honoured, so the disable/enable pair added in
			// the second pass controls escaping on output.
			format.setIgnoreTrAXEscapingPIs(false);
			XMLOutputter xmlOutputter = new XMLOutputter(format);
			
			LinkedList<Element> nodeList = new LinkedList<Element>();

			if (root != null)
			{
				/* Depth first traversal, collecting all descendant elements for the padding pass */
				nodeList.add(root);
				// This snapshot is taken before the first pass removes nodes, so it may still hold
				// elements that were removed.
				ArrayList<Element> arrayList = new ArrayList<Element>(); 
				Iterator<Element> iterEle = root.getDescendants(Filters.element());
				while (iterEle.hasNext())
				{
					Element element = iterEle.next();
					arrayList.add(element);
				}

				Iterator<Content> iter = root.getDescendants();
				/*
				 * monitorElement tells whether the text met during the traversal is processed.
				 * It is turned off for elements that are not localizable, not translatable or
				 * whose 'name' attribute appears in the exclusion list.
				 */
				boolean monitorElement = true;
				String byPassElement = null; // name of the excluded element whose children are removed
				while (iter.hasNext())
				{
					Content next = iter.next();
					String classname = next.getClass().getName();

					// CDATA content has class name org.jdom2.CDATA, so it skips the "Text" branch
					// and is handled only by the CDATA branch below.
					if (classname.contains("Element"))
					{
						Element curEle = (Element)next;
						String parentName = ((Element)curEle.getParent()).getName().toLowerCase();
						String curEleName = curEle.getName().toLowerCase();

						/*
						 * skip <g> elements
						 */
						if (curEle.getName().toLowerCase().equals("g"))
							continue;
						
						// A non-resource top-level element is removed and turns monitoring off
						// until the next top-level element.
						if (!(LOCALIZABLE_ELEMENTS.contains(curEleName)) && parentName == rootName)
						{
							monitorElement = false;
							iter.remove();
							continue;
						}
						else if (monitorElement == false && parentName == rootName)
						{
							monitorElement = true;
							byPassElement = null;
						}
						else if (monitorElement == false && (byPassElement != null && byPassElement == parentName))
						{
							iter.remove();
							continue;
						}
						
						Attribute isTranslatable = curEle.getAttribute("translatable");
						Attribute name = curEle.getAttribute("name");
						String id = null; 
						if (name != null)
						{
							id = name.getValue();
						}
						if (mExclusionList.contains(id) && mDebug)
						{
							logger.info(String.format("sourceFile %s. Excluded ID: %s", sourceFile.toString(), id));
						}

						{
							/// final test for 'translatable'
							if (isTranslatable != null)
							{
								if (isTranslatable.getBooleanValue() == false)
								{
									if (mDebug)
										logger.info(String.format("Translatable FALSE: %s", id));

									// untranslatable string and string-array elements are removed
									if (curEle.getName().toLowerCase().equals("string-array") ||
										curEle.getName().toLowerCase().equals("string"))
									{
										// An untranslatable string or string-array is removed. Any
										// other untranslatable element stays, but its text is no
										// longer processed.
										iter.remove();
										continue;
									}
									monitorElement = false;
									continue;
								}
							}

							if (curEle.getName() == "color")
							{
								iter.remove();
								continue;
							}

							if (monitorElement == true && name != null)
							{
								/*
								 * excluded or locked ids stop the processing of their content
								 */
								if (((this.mExclusionList != null && this.mExclusionList.contains(id)) ||
									 (mCrossRefTTK &&
											 this.mLockedIdFromReferenceSet != null && 
											 this.mLockedIdFromReferenceSet.contains(id))))
								{
									// The element name is remembered so that later children whose
									// parent has this name are removed while monitoring is off.
									byPassElement = curEle.getName();
									monitorElement = false;
								}
							} else if (parentName.equals("string-array"))
							{
								// An item inside a string-array turns monitoring back on.
								monitorElement = true;
							}
						}
					}

					if (classname.contains("Text") && monitorElement == true)
					{
						/*
						 * resource references starting with '@' are left untouched
						 */
						String text = ((Text)next).getText();

						// Resource references such as @string/x are left unchanged.
						if (!text.startsWith("@"))
						{
							if (mDebug) 
							{
								logger.info(String.format("Old: %s", text));
							}
							// An escaped apostrophe \' becomes \\' before replaceText and is
							// turned back afterwards, so "it\'s" keeps its escape.
							String result = Translator.replaceText(text.replace("\\\'", "\\\\\'")).replace("\\\\\'", "\\\'");
							((Text)next).setText(result);
							if (mDebug) 
							{
								logger.info(String.format("New: %s", result));
							}
						}
					}

					// CDATA text is rewritten, like other text, only while monitoring is on.
					if (classname.contains("CDATA") && monitorElement == true)
					{
						String text = ((Text)next).getText();
						String result = Translator.replaceText(text.replace("\\\'", "\\\\\'")).replace("\\\\\'", "\\\'");
						((Text)next).setText(result);
					}
				}
				
				// second pass: pad the text of string, item and timezone elements
				for(Element e: arrayList)
				{
					String elename = e.getName().toLowerCase();
					Attribute isTranslatable = e.getAttribute("translatable");
					Attribute name = e.getAttribute("name");
					String id = null; 
					if (name != null)
					{
						id = name.getValue();
					}

					/// final test for 'translatable'
					if (isTranslatable != null)
					{
						if (isTranslatable.getBooleanValue() == false)
						{
							if (mDebug)
								logger.info( String.format("Translatable FALSE: %s", id));
							
							// untranslatable string-array elements are detached, other untranslatable elements are skipped
							if (elename.equals("string-array"))
							{
								// A detached string-array still falls through, but its name
								// matches none of the padded element names.
								e.detach();
							} else {
								continue;
							}
						}
					}
					
					if (elename.equals("string") ||
						elename.equals("item") ||	// for string-array and plural
						elename.equals("timezone"))
					{
						// The content is serialized with its markup, so nested tags are part of
						// the text that is padded. Empty and reference-only content is skipped.
						String rawText = getRawText(e);
						if (rawText.trim().equals("") ||
							rawText.trim().startsWith("@"))
							continue;
						if (id != null)
						{
							if (id.equals("lock_intro_message"))
							{
								logger.info( String.format("Test point: %s", id));

							}
							if(((this.mExclusionList != null && this.mExclusionList.contains(id)) ||
								 (mCrossRefTTK &&
									this.mLockedIdFromReferenceSet != null && 
									this.mLockedIdFromReferenceSet.contains(id))))
								continue;
						}
						String result = Translator.addPadding(id, rawText);
						/** wrap the padded text in processing instructions that disable output escaping */
						e.removeContent();
						e.addContent(new ProcessingInstruction("javax.xml.transform.disable-output-escaping"));
						e.addContent(new Text(result));
						e.addContent(new ProcessingInstruction("javax.xml.transform.enable-output-escaping"));
					}
				}
			}

			if (!targetFile.canWrite())
				targetFile.delete();

			xmlOutputter.getFormat().setIgnoreTrAXEscapingPIs(false);
			// Empty elements are written as an open and close tag pair.
			xmlOutputter.getFormat().setExpandEmptyElements(true);
			xmlOutputter.getFormat().setIndent(null);
			
		    try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8")) {
		        xmlOutputter.output(d, osw);
		    }

			Utilities.removeWhiteSpaceLine(targetFile.getAbsolutePath()); 

		    logger.info(String.format("file %s processed", targetFile.toString()));
		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Parse and I/O failures are printed and give false.
		return true;
	}

	private String getRawText(Element ele) throws IOException
	{
		XMLOutputter outp = new XMLOutputter();
		outp.setFormat(Format.getRawFormat());
		StringWriter sw = new StringWriter();
		outp.output(ele.getContent(), sw);
		StringBuffer sb = sw.getBuffer();
		
		// Strips the xliff namespace declaration from the serialized content so it does not end up
		// inside padded strings.
		return sb.toString().replace("xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\" ", "");
	}
	
}
