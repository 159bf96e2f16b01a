package com.weldenia.shirine2016;

import android.content.Intent;

/**
 * Told of a choice, with a copy of the intent that starts it, before it is recorded; returning
 * true means it handles the launch itself.
 */
interface ChooseActivityListener {
    boolean onChooseActivity(Intent intent);
}
