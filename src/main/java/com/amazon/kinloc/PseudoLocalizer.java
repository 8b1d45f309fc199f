/*
 * Abstract base for the pseudo-localizers: each subclass supplies its own input and output file
 * setup and run(), while this class holds the shared flags and the ID lists they consult. The
 * debug, cross-reference and timestamp flags are plain fields set through their setters.
 * loadExclusionList reads the reserved IDs from a classpath resource and, if cross-referencing is
 * on, the locked IDs too. setCrossRefTTK(true) must therefore come before loadExclusionList for
 * the locked set to be built.
 */
package com.amazon.kinloc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public abstract class PseudoLocalizer {
	public File sourceFile = null;
	public File targetFile = null;

	protected boolean mDebug = false;
	protected boolean mCrossRefTTK = false;
	protected boolean mCheckTimeStamp = false;

	public Logger logger;

	protected List<String> mExclusionList;
	/**
	 * Package-private; assigned only by loadExclusionList, and only when mCrossRefTTK was true at
	 * the time of that call.
	 */
	HashSet<String> mLockedIdFromReferenceSet;
	
	public PseudoLocalizer() {
	    // The empty name returns the root logger, so messages go to the root handlers.
	    logger = Logger.getLogger("");
	}

	public abstract Boolean setInputFile(File inputFile) throws IOException;

	public abstract Boolean setOutFile(File outFile) throws IOException;

	public abstract Boolean run();

	public void setDebugMode(boolean value) {
		mDebug = value;
	}

	public void setCrossRefTTK(boolean value) {
		mCrossRefTTK = value;
	}

	public void setCheckTimeStamp(boolean value) {
		mCheckTimeStamp = value;
	}

	public void loadExclusionList() throws URISyntaxException {

		InputStream in = PseudoLocalizer.class.getResourceAsStream("/filter/ReservedIDs");
		Properties props = new Properties();
		try {
			props.load(in);
			in.close();
			// Only the property keys are kept and their values are ignored; the list order follows
			// the key set, not the order in the file.
			Set<String> keys = props.stringPropertyNames();
			mExclusionList = new ArrayList<String>();
			for (String key : keys)
				mExclusionList.add(key);
		} catch (IOException ex) {
			// If loading fails, mExclusionList keeps whatever value it had before this call, which
			// may be null.
			ex.printStackTrace();
		}
		// The locked-ID set is built only when cross-referencing is enabled; otherwise, or when
		// reading fails, mLockedIdFromReferenceSet stays null.
		if (mCrossRefTTK) {
			try {
				URL url = PseudoLocalizer.class.getResource("/filter/TTKLockedStringID");
				URI uri = url.toURI();
				// new File(URI) needs a file-scheme URI, so the resource must be a plain file on
				// disk; otherwise the exception lands in the general catch below.
				List<String> pathIds = Utilities.readLines(new File(uri));
				mLockedIdFromReferenceSet = new HashSet<String>(pathIds);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
