package com.weldenia.shirine2016;

/** Marks MetadataLoader, which reads tags for a MetadataCallback2. */
interface MetadataCallback {
}
