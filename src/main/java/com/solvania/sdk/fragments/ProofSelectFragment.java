/*
 * Offers the ways to supply proof, which are capturing, uploading or recording, and reports the
 * choice. newInstance stores state, type and mode in the arguments, and onCreate reads them back.
 * The callback arrives through setListener and must be set before a button is tapped. onCreateView
 * chooses which options are visible from mode and attaches a click handler to each.
 */
package com.solvania.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.VerifyResult;

public class ProofSelectFragment extends Fragment {
    private int state;
    RelativeLayout captureImage,uploadImage,recordVideo;

    private String type;

    private VerifyResult listener;
    private String mode;

    public ProofSelectFragment(){

    }
    public static ProofSelectFragment newInstance(int state,String type,String mode) {
        ProofSelectFragment fragment = new ProofSelectFragment();
        Bundle args = new Bundle();
        args.putInt("state",state);
        args.putString("type",type);
        args.putString("mode",mode);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The listener is kept only in this field, not in the arguments bundle.
     */
    public void setListener(VerifyResult listener) {
        this.listener = listener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            type = getArguments().getString("type");
            mode = getArguments().getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_proof_select, container, false);
        captureImage = root.findViewById(R.id.captureImage);
        uploadImage = root.findViewById(R.id.uploadImage);
        recordVideo = root.findViewById(R.id.record_video);

        // Mode is compared ignoring case: image_only hides recording, video_only shows all three
        // options, and any other value leaves the visibility set in the layout.
        if(mode.equalsIgnoreCase("image_only")) {
            recordVideo.setVisibility(View.GONE);
            captureImage.setVisibility(View.VISIBLE);
            uploadImage.setVisibility(View.VISIBLE);
        }else if(mode.equalsIgnoreCase("video_only")){
            recordVideo.setVisibility(View.VISIBLE);
            captureImage.setVisibility(View.VISIBLE);
            uploadImage.setVisibility(View.VISIBLE);
        }

        captureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option passes back the same state and type with its own action label
                // (capture, record or upload) and an empty last argument.
                listener.onResult(state,type,"capture","");
            }
        });

        recordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(state,type,"record","");
            }
        });


        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(state,type,"upload","");
            }
        });
        return root;
    }


}
