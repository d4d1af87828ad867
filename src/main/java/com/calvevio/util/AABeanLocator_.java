/*
 * Returns a new AABeanLocator on every call with only its context field set, to the context given.
 */
package com.calvevio.util;

import android.content.Context;

public final class AABeanLocator_
        extends AABeanLocator {

    private Context context_;

    private AABeanLocator_(Context context) {
        context_ = context;
        init_();
    }

    public static AABeanLocator_ getInstance_(Context context) {
        return new AABeanLocator_(context);
    }

    private void init_() {
        context = context_;
    }

}
