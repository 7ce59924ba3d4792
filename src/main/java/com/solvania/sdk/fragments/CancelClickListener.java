/*
 * Shows a confirmation dialog for the camera fragment's cancel control. Its positive button hands
 * off to CancelConfirmListener, which finishes the activity, while the negative button only
 * dismisses the dialog.
 */
package com.solvania.sdk.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.example.shuftipro.R;

class CancelClickListener implements View.OnClickListener
{
    final CameraFragment cameraFragment;

    CancelClickListener(CameraFragment cameraFragment)
    {
        this.cameraFragment = cameraFragment;
    }

    @Override
    public void onClick(View view)
    {
        // Uses the fragment's context, which onCreateView sets.
        AlertDialog.Builder cancelDialogs = new AlertDialog.Builder(cameraFragment.context);
        cancelDialogs.setTitle(cameraFragment.getString(R.string.confirm_cancellation));
        cancelDialogs.setMessage(cameraFragment.getString(R.string.are_you_sure_to_cancel_verification_process));
        cancelDialogs.setPositiveButton(cameraFragment.getString(R.string.confirm), new CancelConfirmListener(this));
        cancelDialogs.setNegativeButton(cameraFragment.getString(R.string.not_now), null);

        AlertDialog alertDialog = cancelDialogs.create();
        alertDialog.show();

        // getButton returns the buttons only after show has built the dialog, so the colouring has
        // to come after that call.
        Button alertPositiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button alertNegativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        alertPositiveButton.setTextColor(Color.parseColor("#2B6AD8"));
        alertNegativeButton.setTextColor(Color.parseColor("#2B6AD8"));
    }
}
