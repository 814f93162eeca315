/*
 * Holds the int arrays of theme attributes that the candidate strip and the keyboard view pass
 * when reading styled values. Each reader looks up values by a fixed index into its array.
 */
package com.linpusime_tc.android.teldenix;

/** Attribute arrays read from the current keyboard theme's style. */
public final class StyleableResources {
    private StyleableResources() {
    }

    /**
     * The candidate strip's attributes, at the indexes its readers use: 28 normal, 29 recommended
     * and 30 other text colour, 31 text size, 32 background, 33 divider. Slots 0-27 are not read
     * by the strip and name no attribute (0), which keeps the array in ascending order.
     */
    public static final class CandidateStyleable {
        /**
         * The size is 34 so that the highest index read, 33, fits. The static block fills only the
         * slots the strip reads.
         */
        public static final int[] candidateAttrs = new int[34];

        static {
            candidateAttrs[28] = R.attr.candidateNormalColor;
            candidateAttrs[29] = R.attr.candidateRecommendedColor;
            candidateAttrs[30] = R.attr.candidateOtherColor;
            candidateAttrs[31] = R.attr.candidateTextSize;
            candidateAttrs[32] = R.attr.candidateBackground;
            candidateAttrs[33] = R.attr.candidateDivider;
        }
    }

    /** The keyboard view's attributes: 0 key background colour, 1 key text colour. */
    public static final class KeyboardStyleable {
        public static final int[] keyboardAttrs = {R.attr.keyBackgroundColor, R.attr.keyTextColor};
    }
}
