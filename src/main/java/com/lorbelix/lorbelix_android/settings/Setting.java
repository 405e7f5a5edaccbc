/*
 * Base class for one row of the settings screen. Each public Promise method wraps its synchronous
 * counterpart in an already resolved promise. A subclass can either override the plain Sync
 * method, as TermsSetting does, or replace the Promise method with real asynchronous work, as
 * SubscriptionSetting does. The defaults describe an unnamed, unclickable, unchecked row whose
 * action does nothing.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.Set;

public abstract class Setting {

    public enum Type {
        Default,
        Checkbox
    }

    public Promise getName(Context context, Services services) {
        return Promise.resolve(getNameSync(context, services));
    }

    public Promise getValue(Context context, Services services) {
        return Promise.resolve(getValueSync(context, services));
    }

    /**
     * The default action resolves at once with null. Subclasses return a promise that settles when
     * their own work, such as a dialog, finishes.
     */
    public Promise action(Context context, Services services) {
        return Promise.resolve(null);
    }

    public Type getType() {
        return Type.Default;
    }

    public Promise isClickable(Context context, Services services) {
        return Promise.resolve(isClickableSync(context, services));
    }

    public Promise isChecked(Context context, Services services) {
        return Promise.resolve(isCheckedSync(context, services));
    }

    public Promise needsAttention(Context context, Services services) {
        return Promise.resolve(needsAttentionSync(context, services));
    }

    public String getNameSync(Context context, Services services) {
        return null;
    }

    public String getValueSync(Context context, Services services) {
        return null;
    }

    public boolean isCheckedSync(Context context, Services services) {
        return false;
    }

    public boolean isClickableSync(Context context, Services services) {
        return false;
    }

    public boolean needsAttentionSync(Context context, Services services) {
        return false;
    }

    /**
     * Returns null by default. Subclasses may override it to return a set of setting classes
     * instead.
     */
    public Set<Class<? extends Setting>> removesSettings(Context context, Services services) {
        return null;
    }
}
