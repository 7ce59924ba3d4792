/*
 * Finishes the camera fragment's host activity when the cancel dialog is confirmed, reaching the
 * fragment through the click listener that built the dialog.
 */
package com.solvania.sdk.fragments;

import android.content.DialogInterface;

class CancelConfirmListener implements DialogInterface.OnClickListener
{
    final CancelClickListener cancelClickListener;

    CancelConfirmListener(CancelClickListener cancelClickListener)
    {
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        cancelClickListener.cameraFragment.getActivity().finish();
    }
}
