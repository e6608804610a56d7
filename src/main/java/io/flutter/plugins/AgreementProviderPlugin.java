/*
 * Opens either the user-agreement page or the privacy page in an external viewer when Flutter
 * calls "chickAgreementOrPrivacy" on this channel. register stores the activity on the single
 * static instance and binds that instance as the channel handler. Each call then builds a
 * locale-tagged URL and starts an ACTION_VIEW intent from that activity, so register must run
 * before any call arrives.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

public class AgreementProviderPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = "AgreementPlugins";
    private static final String CHANNEL = "plugins.flutter.io/agreement_privacy_provider";

    private static AgreementProviderPlugin instance = new AgreementProviderPlugin();

    private Activity mActivity;

    public static void register(Activity activity, BinaryMessenger messenger) {
        instance.mActivity = activity;
        final MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method.equals("chickAgreementOrPrivacy")) {
                // The argument is unboxed straight to boolean; a value of another type throws
                // ClassCastException, which is only logged, and the result is then never answered.
                boolean isAgreement = call.argument("isAgreement");
                result.success(chickAgreementOrPrivacy(isAgreement));
            }
        } catch (ClassCastException e) {
            Log.d(TAG, e.toString());
        }
    }

    private String getCurrentLocale() {
        // Joins language and country with an underscore, for example "en" and "US" give "en_US"; a
        // locale with no country gives "en_".
        return String.format("%s_%s",
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    private Object chickAgreementOrPrivacy(boolean isAgreement) {
        String locale = getCurrentLocale();
        String agreementUrl = "http://docs.example/res/doc/eula.html?lang=" + locale;
        String privacyUrl = "http://docs.example/res/doc/privacy.html?lang=" + locale;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(isAgreement ? agreementUrl : privacyUrl));
        instance.mActivity.startActivity(intent);
        // The reply is true once startActivity returns; if no app can handle the intent,
        // startActivity throws instead of returning.
        return true;
    }

}
