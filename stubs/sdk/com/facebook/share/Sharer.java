// Stand-in for the Facebook SDK's Sharer: holds the Result type of a share.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
