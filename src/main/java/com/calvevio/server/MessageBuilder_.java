/*
 * Builds a new MessageBuilder on each getInstance_ call, with its Config taken from the given
 * context; rebind swaps the context and fetches Config again for the same instance.
 */
package com.calvevio.server;

import android.content.Context;

import com.calvevio.core.Config_;

public final class MessageBuilder_
        extends MessageBuilder {

    private Context context_;

    private MessageBuilder_(Context context) {
        context_ = context;
        init_();
    }

    public static MessageBuilder_ getInstance_(Context context) {
        return new MessageBuilder_(context);
    }

    private void init_() {
        config = Config_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
