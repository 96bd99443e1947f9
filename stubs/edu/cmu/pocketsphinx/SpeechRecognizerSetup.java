// Stand-in (stubs/): the pocketsphinx speech engine, which listens to a microphone; it hears nothing itself.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the speech engine's setup (the engine listens to a microphone, a device, and is
 * not rebuilt here). Like the engine, it refuses to start without its dictionary; the acoustic
 * model and threshold only tune what the engine hears.
 */
public class SpeechRecognizerSetup {
    private File mDictionary;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File aModel) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File aDictionary) {
        mDictionary = aDictionary;
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float aThreshold) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        if (mDictionary == null || !mDictionary.isFile()) {
            throw new IOException("Dictionary not found: " + mDictionary);
        }
        return new SpeechRecognizer();
    }
}
