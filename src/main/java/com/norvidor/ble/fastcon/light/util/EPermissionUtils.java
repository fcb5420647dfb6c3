/*
 * Checks and requests runtime permissions. permission() builds a request from names that may be
 * permission groups, expanded to member permissions and de-duplicated in insertion order;
 * callback() sets the listener, and request() either answers at once or adds a headless
 * RequestFragment to the top FragmentActivity. That fragment asks the system in onCreate, folds
 * the per-permission results into one granted or denied answer, then removes itself. The request
 * object hands its permissions and callback to the fragment, so it can be dropped after request().
 */
package com.norvidor.ble.fastcon.light.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permissions: checks, and requests (by permission or permission group) through a
 * headless fragment on the top activity, answering a SimpleCallback.
 */
public class EPermissionUtils {

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * LinkedHashSet keeps order and drops duplicates: the LOCATION group plus ACCESS_FINE_LOCATION
     * yields two entries, not three.
     */
    private final Set<String> mPermissions = new LinkedHashSet<>();
    private SimpleCallback mCallback;

    private EPermissionUtils(String... permissionsOrGroups) {
        for (String p : permissionsOrGroups) {
            mPermissions.addAll(expand(p));
        }
    }

    /**
     * Stops at the first permission not held; an empty argument list gives true.
     */
    public static boolean isGranted(String... permissions) {
        Context context = EAppUtils.getApp();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static EPermissionUtils permission(String... permissionGroups) {
        return new EPermissionUtils(permissionGroups);
    }

    public EPermissionUtils callback(SimpleCallback callback) {
        mCallback = callback;
        return this;
    }

    public void request() {
        final String[] perms = mPermissions.toArray(new String[0]);
        // Below API 23 permissions are granted at install, so the callback succeeds without
        // asking; the same holds when all are already held or the set is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isGranted(perms)) {
            if (mCallback != null) {
                mCallback.onGranted();
            }
            return;
        }
        Activity top = EAppUtils.getTopActivity();
        // The request needs a FragmentActivity to host the fragment; without one, including a null
        // top activity, it reports denied without asking.
        if (!(top instanceof FragmentActivity)) {
            if (mCallback != null) {
                mCallback.onDenied();
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPerms = perms;
        fragment.mCallback = mCallback;
        ((FragmentActivity) top).getSupportFragmentManager().beginTransaction()
                .add(fragment, "EPermissionUtils").commitAllowingStateLoss();
    }

    /**
     * Known group names map to fixed permission lists; any other string is taken as a single
     * permission name.
     */
    private static List<String> expand(String p) {
        switch (p) {
            case "android.permission-group.MICROPHONE":
                return Arrays.asList(Manifest.permission.RECORD_AUDIO);
            case "android.permission-group.STORAGE":
                return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case "android.permission-group.LOCATION":
                return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            case "android.permission-group.CAMERA":
                return Arrays.asList(Manifest.permission.CAMERA);
            default:
                List<String> one = new ArrayList<>();
                one.add(p);
                return one;
        }
    }

    /** Asks once when attached, answers the callback and removes itself. */
    public static class RequestFragment extends Fragment {
        String[] mPerms;
        SimpleCallback mCallback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Fields are set only by request(), so a fragment the system recreates on its own has
            // mPerms null and removes itself without asking.
            if (mPerms == null) {
                remove();
                return;
            }
            // Request code 1 is not checked in onRequestPermissionsResult.
            requestPermissions(mPerms, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                granted &= r == PackageManager.PERMISSION_GRANTED;
            }
            if (mCallback != null) {
                if (granted) {
                    mCallback.onGranted();
                } else {
                    mCallback.onDenied();
                }
            }
            remove();
        }

        private void remove() {
            // The isAdded guard avoids asking for the parent fragment manager once the fragment is
            // detached.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
