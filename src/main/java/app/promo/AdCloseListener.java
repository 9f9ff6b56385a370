/*
 * Callback RatingPrompt runs when the user closes or cancels its dialog.
 */
package app.promo;

public interface AdCloseListener {
    void onAdClosed();
}
