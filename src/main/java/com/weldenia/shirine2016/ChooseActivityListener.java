package com.weldenia.shirine2016;

/**
 * Told of a choice before it is recorded; returning true means it handles the launch itself.
 */
interface ChooseActivityListener {
    boolean onChooseActivity();
}
