/*
 * Fluent builder for starting an activity. build creates an Intent aimed at a class or a class
 * name, and the with and addFlag methods add extras and flags to that one Intent and return the
 * same builder. navigation then starts it. The calling activity is held only weakly, so if it has
 * been collected by the time navigation runs, nothing is started and no error is raised.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EActivityStartHelper {

    /**
     * Weak so that a builder kept around does not keep the activity alive; each navigation call
     * checks it again.
     */
    private WeakReference<Activity> mActivityContext;
    /**
     * Shared by every with method; an extra put twice under the same key keeps only the later
     * value.
     */
    private Intent mIntent = null;

    private EActivityStartHelper(Activity activity, Class clazz) {
        mActivityContext = new WeakReference<>(activity);
        mIntent = new Intent(mActivityContext.get(), clazz);
    }

    private EActivityStartHelper(Activity activity, String className) {
        mActivityContext = new WeakReference<>(activity);
        mIntent = new Intent();
        // setClassName takes the package from the activity, so className must name a component of
        // this app in full, as a fully qualified class name.
        mIntent.setClassName(mActivityContext.get(), className);
    }

    public static EActivityStartHelper build(Activity activity, Class clazz) {
        return new EActivityStartHelper(activity, clazz);
    }

    public static EActivityStartHelper build(Activity activity, String className) {
        return new EActivityStartHelper(activity, className);
    }

    public EActivityStartHelper withString(String key, String param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withInt(String key, int param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withBoolean(String key, boolean param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withByte(String key, byte param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withFloat(String key, float param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withDouble(String key, double param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withChar(String key, char param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withBundle(String key, Bundle param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withSerializable(String key, Serializable param) {
        mIntent.putExtra(key, param);
        return this;
    }

    /**
     * Despite the name, this stores an ArrayList of strings, so the receiver must read it with
     * getStringArrayListExtra rather than getStringArrayExtra.
     */
    public EActivityStartHelper withStringArray(String key, ArrayList<String> param) {
        mIntent.putStringArrayListExtra(key, param);
        return this;
    }

    public EActivityStartHelper withParcelable(String key, Parcelable param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withParcelable(String key, Parcelable[] param) {
        mIntent.putExtra(key, param);
        return this;
    }

    public EActivityStartHelper withParcelableArrayList(String key, ArrayList<? extends Parcelable> param) {
        mIntent.putParcelableArrayListExtra(key, param);
        return this;
    }

    public EActivityStartHelper addFlag(int flag) {
        mIntent.addFlags(flag);
        return this;
    }

    /**
     * Can be called more than once; each call starts the same Intent again, with all the extras
     * added so far.
     */
    public void navigation() {
        if (mActivityContext != null && mActivityContext.get() != null) {
            mActivityContext.get().startActivity(mIntent);
        }
    }

    /**
     * Starts for a result, so the calling activity gets requestCode back in onActivityResult.
     */
    public void navigation(int requestCode) {
        if (mActivityContext != null && mActivityContext.get() != null) {
            mActivityContext.get().startActivityForResult(mIntent, requestCode);
        }
    }


}
