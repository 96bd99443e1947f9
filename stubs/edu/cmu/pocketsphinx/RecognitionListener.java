// Stand-in (stubs/): the pocketsphinx speech engine, which listens to a microphone; it hears nothing itself.
package edu.cmu.pocketsphinx;

/**
 * Stand-in for the speech engine's listener interface (the engine listens to a microphone, a
 * device, and is not rebuilt here).
 */
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis aHypothesis);

    void onResult(Hypothesis aHypothesis);
}
