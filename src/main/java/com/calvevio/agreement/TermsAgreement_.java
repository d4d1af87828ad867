/*
 * Builds TermsAgreement objects bound to a Context. Each getInstance_ call creates a new object,
 * and its constructor fills the repository, server, config and context fields from their own
 * factories. rebind refills them for another Context. The opt-in send is overridden so that the
 * parent's network call runs on the BackgroundExecutor, not on the caller's thread.
 */
package com.calvevio.agreement;

import android.content.Context;

import com.calvevio.appinfo.AppInfoRepository_;
import com.calvevio.core.Config_;
import com.calvevio.server.Remote_;

import org.androidannotations.api.BackgroundExecutor;

public final class TermsAgreement_
    extends TermsAgreement
{

    private Context context_;

    private TermsAgreement_(Context context) {
        context_ = context;
        init_();
    }

    public static TermsAgreement_ getInstance_(Context context) {
        return new TermsAgreement_(context);
    }

    private void init_() {
        repository = AppInfoRepository_.getInstance_(context_);
        server = Remote_.getInstance_(context_);
        config = Config_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void asyncSendAcceptResponseWithProfile(final boolean agree) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The parent body already logs and swallows any Exception itself, so only
                    // non-Exception throwables reach the default uncaught-exception handler.
                    TermsAgreement_.super.asyncSendAcceptResponseWithProfile(agree);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
