package com.prinevia.cloud;

/**
 * Callback that receives a command URL.
 */
public interface UrlListener
{
    /**
     * @param url the command URL
     */
    void onCommandUrl(String url);
}
