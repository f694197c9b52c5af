// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// walks the keys of a map.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}
