package com.weldenia.shirine2016;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialog {

    /**
     * Looks up this package's own versionName. If the package manager throws
     * NameNotFoundException, the empty string is returned, so the version line still formats
     * instead of failing.
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the built dialog without showing it; the caller decides when to call show().
     */
    static AlertDialog create(Context context) {
        String title = context.getString(R.string.about_dialog_title, new Object[]{context.getString(R.string.app_name)});
        // The same themed wrapper both inflates the view and builds the dialog, so both pick up
        // R.style.AboutDialog.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(wrapper, R.layout.about_dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.app_version);
        if (tv != null) {
            // The formatted resource goes through Html.fromHtml, so markup in the string resource
            // renders as styled text.
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[]{getAppVersion(context)})));
        }
        TextView developerView = (TextView) view.findViewById(R.id.app_developer);
        if (developerView != null) {
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[]{"<b>Example Developer</b>"})));
            developerView.setVisibility(View.VISIBLE);
        }
        TextView buildVersionTv = (TextView) view.findViewById(R.id.build_version);
        if (buildVersionTv != null) {
            buildVersionTv.setText(context.getString(R.string.about_dialog_build_version, new Object[]{"4.6.2/336"}));
        }
        TextView copyRightTv = (TextView) view.findViewById(R.id.copyright);
        if (copyRightTv != null) {
            copyRightTv.setText(context.getString(R.string.about_dialog_copyright, new Object[]{"2016"}));
        }
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View andromoView = view.findViewById(R.id.about_andromo);
        if (andromoView != null) {
            andromoView.setVisibility(View.GONE);
        }
        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = view.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
        // Counted on every call to create, before the dialog is shown.
        AnalyticsTracker.trackAboutView();
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }
        return new AlertDialog.Builder(wrapper).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }
}
