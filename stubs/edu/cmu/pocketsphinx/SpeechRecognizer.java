// Stand-in (stubs/): the pocketsphinx speech engine, which listens to a microphone; it hears nothing itself.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the speech engine's recognizer (the engine listens to a microphone, a device, and
 * is not rebuilt here). It keeps its searches but hears nothing itself, so it never calls its
 * listeners: whoever plays the engine hands a Hypothesis to them.
 */
public class SpeechRecognizer {
    private final HashMap<String, File> mSearches = new HashMap<String, File>();
    private String mCurrentSearch;

    public void addListener(RecognitionListener aListener) {
    }

    public void removeListener(RecognitionListener aListener) {
    }

    public void addKeywordSearch(String aName, File aKeywordFile) throws IOException {
        if (!aKeywordFile.isFile()) {
            throw new IOException("Keyword file not found: " + aKeywordFile);
        }
        mSearches.put(aName, aKeywordFile);
    }

    public boolean startListening(String aSearchName) {
        if (!mSearches.containsKey(aSearchName)) {
            throw new IllegalArgumentException("No such search: " + aSearchName);
        }
        mCurrentSearch = aSearchName;
        return true;
    }

    public boolean stop() {
        boolean wasListening = mCurrentSearch != null;
        mCurrentSearch = null;
        return wasListening;
    }

    public boolean cancel() {
        return stop();
    }
}
