package com.weldenia.shirine2016;

/**
 * What a network shows an ad for (AdManager).
 */
interface AdCallback {
}
