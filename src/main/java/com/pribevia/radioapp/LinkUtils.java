/*
 * Turns links into activity launches. A URL goes to any ACTION_VIEW handler, and an sms-style link
 * becomes an ACTION_SENDTO intent with its body moved into sms_body. An app link names an activity
 * of this package by its host. Only openAppLink checks that the target exists before starting it;
 * the others leave a missing handler to the caller.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens links in the browser, in messaging apps and in the app's own screens. */
public class LinkUtils {

    /** Opens the URL with ACTION_VIEW; ActivityNotFoundException reaches the caller. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes a message for an sms: or smsto: link, protocol:recipients, with the
     * link's body (?body=text) as the message text.
     */
    public static Intent createIntent(Uri uri, String protocol) {
        // The encoded form keeps escaped '?' and '&' from splitting the query, and only the body
        // value is decoded. For example, "sms:555?body=Hi%20there" gives recipients "555" and the
        // message "Hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        String recipients = part;
        String body = null;
        int queryStart = part.indexOf('?');
        if (queryStart != -1) {
            recipients = part.substring(0, queryStart);
            // When body appears more than once, the last one wins, and other parameters are
            // ignored.
            for (String parameter : part.substring(queryStart + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    body = Uri.decode(parameter.substring(5));
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(protocol + ":" + recipients));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the screen that an app link names: andromo://Radio265249 opens Radio265249. False
     * when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        // The class name is the package name plus the host, so the screen must sit directly in
        // that package.
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            // The lookup is used only for its exception, which shows the activity is not declared,
            // so an unknown host never reaches startActivity.
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(component));
        return true;
    }
}
