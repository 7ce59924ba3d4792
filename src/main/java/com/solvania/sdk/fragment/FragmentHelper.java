/*
 * Adds and removes fragments on an activity's support fragment manager in one-step transactions,
 * looking fragments up by the tag given when they were added.
 */
package com.solvania.sdk.fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Provide function to interact with app fragment.
 */
public class FragmentHelper {

    public static void addFragment(AppCompatActivity appCompatActivity, Fragment f, int containerID, String tag) {
        FragmentTransaction ft = appCompatActivity.getSupportFragmentManager().beginTransaction();
        ft.add(containerID, f, tag);
        // The tag tag_res_frag, in any letter case, commits allowing state loss, so the add cannot
        // throw after the activity has saved its state; other tags use plain commit, which throws
        // then.
        if (tag.equalsIgnoreCase("tag_res_frag")) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    public static boolean removeFragmentByTag(AppCompatActivity appCompatActivity, String tag) {
        Fragment fragment = appCompatActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            appCompatActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            return true;
        }
        return false;
    }
}
