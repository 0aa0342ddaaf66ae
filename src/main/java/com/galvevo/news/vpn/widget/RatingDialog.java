/*
 * Dialog that asks for a star rating and then sends the user either to the store page or to an
 * email form. onRatingChange keeps the OK button disabled at zero stars, sets the description text
 * and sets mContactUsViaEmail: five stars choose the store, and any other nonzero rating chooses
 * email. Pressing OK dismisses the dialog, records through PreferenceHelper that the app was
 * rated, and then follows the stored choice; Cancel only dismisses.
 */
package com.galvevo.news.vpn.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galvevo.news.vpn.App;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.helper.PreferenceHelper;
import com.galvevo.news.vpn.utils.FirebaseUtils;
import com.galvevo.news.vpn.utils.Utils;
import com.galvevo.news.vpn.widget.ratingbar.BaseRatingBar;

import java.util.Locale;

public class RatingDialog extends DialogFragment implements View.OnClickListener, BaseRatingBar.OnRatingChangeListener {

    /**
     * The route OK will take; it stays true unless the last nonzero rating was exactly 5.
     */
    private boolean mContactUsViaEmail = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rating_us, container, false);
        view.findViewById(R.id.cancelBtn).setOnClickListener(this);
        view.findViewById(R.id.okBtn).setOnClickListener(this);

        BaseRatingBar baseRatingBar = view.findViewById(R.id.ratingBar);
        baseRatingBar.setOnRatingChangeListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            getDialog().setCancelable(isCancelable());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turns cancelling off for both the fragment and its dialog, so back presses and outside
        // touches leave it open and only the two buttons close it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (R.id.cancelBtn == v.getId()) {
            dismiss();
        } else if (R.id.okBtn == v.getId()) {
            dismiss();
            // The rated flag is stored before the mail or store intent starts, so it stays set
            // even if that start fails.
            PreferenceHelper.getInstance().setRatingApp(true);
            contactUs(v.getContext());
        }
    }

    @Override
    public void onRatingChange(BaseRatingBar baseRatingBar, float rating, boolean fromUser) {
        // A rating of 0 only disables OK and leaves the description and the route as they were;
        // for example, 4.5 stars selects the email route and 5 selects the store.
        if (rating == 0.0f) {
            getDialog().findViewById(R.id.okBtn).setEnabled(false);
        } else {
            getDialog().findViewById(R.id.okBtn).setEnabled(true);
            TextView textView = getDialog().findViewById(R.id.ratingDescription);
            if (rating == 5f) {
                textView.setText(R.string.rating_5);
                mContactUsViaEmail = false;
            } else {
                textView.setText(R.string.rating_0_4);
                mContactUsViaEmail = true;
            }
        }
    }

    private void contactUs(Context context) {
        // Each route reports its own event through FirebaseUtils after its intent is started.
        if (mContactUsViaEmail) {
            contactUsViaMail(context);
            FirebaseUtils.getInstance().report("click_rate_us_by_mail");
        } else {
            rateUsInGooglePlay(context);
            FirebaseUtils.getInstance().report("click_rate_us_by_google_play");
        }
    }

    private void contactUsViaMail(Context context) {
        Intent sendIntent = new Intent();
        // SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient and
        // subject come from extras.
        sendIntent.setAction(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        String email = "feedback@support.example";
        String shareText = context.getResources().getString(R.string.rating_feedback_email_title);
        String emailTitle = context.getResources().getString(R.string.rating_feedback_email_title);
        // The body starts with two blank lines, followed by the version name and the default
        // locale's country code, which can be empty.
        String emailContent = "\n\n Application version: v" + Utils.getVersionName(context) + "  Region:" + Locale.getDefault().getCountry();
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
        context.startActivity(Intent.createChooser(sendIntent, shareText));
    }

    private void rateUsInGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                App.getInstance().getPackageName()));
        // NEW_TASK lets the start succeed from a non-activity context, and setPackage limits the
        // view to the store app package.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        // If that app is absent the start throws; the exception is printed and nothing else
        // happens.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
