package com.drasarex.sdk.listener;

import java.util.List;

/**
 * Called with the target ids whose key files cloud recognition has just downloaded.
 */
public interface CloudRecoListener {
    void cloudSuccess(List<String> ids);
}
