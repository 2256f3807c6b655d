// Stand-in for ExoPlayer's Predicate (com.google.android.exoplayer2.util, not served here): the
// one-method test the app's findFirst takes.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
