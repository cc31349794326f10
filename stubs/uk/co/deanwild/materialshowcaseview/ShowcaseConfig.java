// Stand-in for the unserved library uk.co.deanwild:materialshowcaseview, written from the app's calls.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    long delay;

    /** Milliseconds to wait before each item of a sequence is shown. */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
