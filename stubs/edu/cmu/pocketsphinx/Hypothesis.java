// Stand-in (stubs/): the pocketsphinx speech engine, which listens to a microphone; it hears nothing itself.
package edu.cmu.pocketsphinx;

/**
 * Stand-in for the speech engine's recognition hypothesis (the engine listens to a microphone, a
 * device, and is not rebuilt here). Whoever plays the engine makes one from the heard text.
 */
public class Hypothesis {
    private final String mHypstr;

    public Hypothesis(String aHypstr) {
        mHypstr = aHypstr;
    }

    public String getHypstr() {
        return mHypstr;
    }
}
